// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Maps "fs." keys to the files under baseDir that the filter accepts; paths are relative to
 * baseDir.
 */
public class FilesystemStreamMapper implements StreamMapper
{
    private static final String PREFIX = "fs.";

    private final File baseDir;
    private final FileFilter filter;

    public FilesystemStreamMapper(File baseDir, FileFilter filter)
    {
        this.baseDir = baseDir;
        this.filter = filter;
    }

    public InputStream mapStream(String prefix, String name)
    {
        File file = new File(baseDir, name);
        if (PREFIX.equals(prefix) && file.isFile() && filter.accept(file))
        {
            try
            {
                return new FileInputStream(file);
            }
            catch (FileNotFoundException ignore) {}
        }
        return null;
    }

    public String getResourceKey(File file)
    {
        String basePath = baseDir.getAbsolutePath() + File.separator;
        String filePath = file.getAbsolutePath();
        if (!filePath.startsWith(basePath))
        {
            throw new IllegalArgumentException("File '" + filePath + "' is outside of '" + baseDir + "'.");
        }
        return PREFIX + filePath.substring(basePath.length()).replace(File.separatorChar, '/');
    }

    public String getResourcePath(String resourceKey)
    {
        return resourceKey.substring(PREFIX.length()).replace('/', File.separatorChar);
    }
}
