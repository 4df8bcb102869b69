/*
 * Translates between the files of an unpacked web application and the string keys stored in a hash
 * registry. It uses two key spaces: "cp." for files under the class-path directory and "fs." for
 * everything else under the application directory. getResourceKey builds a key from a file,
 * mapStream opens a file from a prefix and name, and getResourcePath turns a key back into a path
 * that starts with the application directory's own name.
 */
package com.atlassian.inception.modz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class FileSystemClassPathWebAppStreamMapper implements WebAppStreamMapper
{
    private File appBaseDir;
    private File classpathBaseDir;

    public FileSystemClassPathWebAppStreamMapper(File appBaseDir, File classpathBaseDir)
    {
        String basePath = appBaseDir.getAbsolutePath();
        String classPath = classpathBaseDir.getAbsolutePath();

        // This is a plain string prefix test on the two absolute paths.
        if(!classPath.startsWith(basePath))
        {
            throw new IllegalArgumentException("classpathBaseDir must be beneath the appBaseDir");
        }

        this.appBaseDir = appBaseDir;
        this.classpathBaseDir = classpathBaseDir;
    }

    public InputStream mapStream(String prefix, String name)
    {
        try
        {
            if("cp.".equals(prefix))
            {
                return new FileInputStream(new File(classpathBaseDir, name));
            }
            else if("fs.".equals(prefix))
            {
                return new FileInputStream(new File(appBaseDir, name));
            }
        }
        catch(FileNotFoundException ignore){}

        // An unknown prefix and a missing file both give null instead of an exception.
        return null;
    }

    public String getResourceKey(File file)
    {
        String classPath = classpathBaseDir.getAbsolutePath() + File.separator;
        String filePath = file.getAbsolutePath();
        String appPath = appBaseDir.getAbsolutePath() + File.separator;

        String key = null;
        String reportedPath = "";

        // The class-path test comes first because that directory lies inside the application
        // directory, so its files would also match the "fs." branch. Example: with app
        // /opt/app/confluence and class path /opt/app/confluence/WEB-INF/classes, the file
        // .../WEB-INF/classes/a/b.properties gives "cp.a/b.properties".
        if(filePath.startsWith(classPath))
        {
            reportedPath = filePath.substring(appPath.length());
            key = "cp." + filePath.substring(classPath.length()).replace('\\', '/');
        }
        else if(filePath.startsWith(appPath))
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
        if (resourceKey.startsWith("cp.")) {
            // Example with the directories above: "cp.a/b.properties" becomes
            // confluence/WEB-INF/classes/a/b.properties on a slash-separated system.
            return appBaseDir.getAbsolutePath().substring(appBaseDir.getParent().length() + 1) + File.separator +
                    classpathBaseDir.getAbsolutePath().substring(appBaseDir.getAbsolutePath().length() + 1) +
                    File.separator + resourceKey.substring("cp.".length()).replace('/', File.separatorChar);
        } else if (resourceKey.startsWith("fs.")) {
            return appBaseDir.getAbsolutePath().substring(appBaseDir.getParent().length() + 1) +
                    File.separator + resourceKey.substring("fs.".length()).replace('/', File.separatorChar);
        } else {
            throw new IllegalArgumentException("Resource key '" + resourceKey + "' is illegal.");
        }

    }
}
