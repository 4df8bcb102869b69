/*
 * Uses the same key scheme as the class-path mapper but with only the "fs." space, so every file
 * is keyed by its path relative to the application directory. mapStream returns null for any other
 * prefix or for a missing file, and getResourcePath rejects any key without the "fs." prefix.
 */
package com.atlassian.inception.modz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class FileSystemOnlyWebAppStreamMapper implements WebAppStreamMapper
{
    private File appBaseDir;

    public FileSystemOnlyWebAppStreamMapper(File appBaseDir)
    {
        this.appBaseDir = appBaseDir;
    }

    public InputStream mapStream(String prefix, String name)
    {
        try
        {
            if("fs.".equals(prefix))
            {
                return new FileInputStream(new File(appBaseDir, name));
            }
        }
        catch(FileNotFoundException ignore){}

        return null;
    }

    public String getResourceKey(File file)
    {
        String filePath = file.getAbsolutePath();
        String appPath = appBaseDir.getAbsolutePath() + File.separator;

        String key = null;
        String reportedPath = "";

        // Because a separator is appended to appPath, neither the base directory itself nor a
        // sibling such as /opt/app/confluence2 matches /opt/app/confluence/.
        if(filePath.startsWith(appPath))
        {
            reportedPath = filePath.substring(appPath.length());
            key = "fs." + reportedPath.replace('\\', '/');
        }
        else
        {
            throw new IllegalArgumentException("File '" + filePath + "' is outside of application directory.");
        }

        return key;
    }

    public String getResourcePath(String resourceKey) {
        if (resourceKey.startsWith("fs.")) {
            // Example: with app directory /opt/app/atlassian-jira, "fs.conf/x.xml" becomes
            // atlassian-jira/conf/x.xml.
            return appBaseDir.getAbsolutePath().substring(appBaseDir.getParent().length() + 1) +
                    File.separator + resourceKey.substring("fs.".length()).replace('/', File.separatorChar);
        } else {
            throw new IllegalArgumentException("Resource key '" + resourceKey + "' is illegal.");
        }
    }
}
