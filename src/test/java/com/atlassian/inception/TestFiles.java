/*
 * Helpers that tests use to build installations: write creates any missing parent directories
 * first, and md5 gives the hex digests stored in hash registries.
 */
package com.atlassian.inception;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes the files of a made installation.
 */
public final class TestFiles
{
    private TestFiles() {}

    public static Path write(Path file, String text) throws IOException
    {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    public static String md5(String text) throws NoSuchAlgorithmException
    {
        // BigInteger(1, …) reads the digest as unsigned, and %032x pads the result so that a
        // digest starting with zero bytes keeps all 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
