/*
 * File filter that rejects a fixed set of directories under an install directory, together with
 * everything below them, and accepts every other file. The directory list is built once in the
 * constructor from names resolved against the install directory.
 */
package com.atlassian.inception.modz;

import java.io.File;
import java.io.FileFilter;

final class InstallTimeRegistrationFilter implements FileFilter
{
    private final File[] excludeDirs;

    public InstallTimeRegistrationFilter(File installDir, String[] excludes)
    {
        excludeDirs = new File[excludes.length];

        int i = 0;
        for(String exclude : excludes)
        {
            excludeDirs[i++] = new File(installDir, exclude);
        }
    }

    public boolean accept(File file)
    {
        for(File excludeDir : excludeDirs)
        {
            // The equality test catches the excluded directory itself, and the ancestor test
            // catches everything inside it.
            if(file.equals(excludeDir) || isAncestor(excludeDir, file)) return false;
        }

        return true;
    }

    private boolean isAncestor(File dir, File file)
    {
        String filePath = file.getAbsolutePath();
        String dirPath = dir.getAbsolutePath();

        // match whole path segments only, so siblings sharing a name prefix are not excluded
        return filePath.startsWith(dirPath + File.separator);
    }
}
