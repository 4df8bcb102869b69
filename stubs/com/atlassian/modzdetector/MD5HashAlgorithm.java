// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5HashAlgorithm
{
    /**
     * The lower-case hex MD5 of the stream's remaining bytes; the stream is not closed.
     */
    public String getHash(InputStream stream) throws IOException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        for (int read = stream.read(buffer); read != -1; read = stream.read(buffer))
        {
            digest.update(buffer, 0, read);
        }
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
