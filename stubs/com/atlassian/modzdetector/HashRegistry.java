// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Records the MD5 of files under "fs." keys and stores them as a properties file, the registry
 * that ModzDetector reads.
 */
public class HashRegistry
{
    private final String fileName;
    private final Properties hashes = new Properties();

    public HashRegistry(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Hashes the files under dir that the filter accepts, walking only into accepted folders.
     */
    public void registerFilesystem(File dir, FileFilter filter) throws IOException
    {
        StreamMapper mapper = new FilesystemStreamMapper(dir, filter);
        MD5HashAlgorithm md5 = new MD5HashAlgorithm();
        List<File> files = new ArrayList<>();
        ModzDetector.collectFiles(dir, filter, files);
        for (File file : files)
        {
            try (InputStream in = new FileInputStream(file))
            {
                hashes.setProperty(mapper.getResourceKey(file), md5.getHash(in));
            }
        }
    }

    public void store() throws IOException
    {
        try (OutputStream out = new FileOutputStream(fileName))
        {
            hashes.store(out, null);
        }
    }
}
