package com.atlassian.inception;

import java.io.File;

public abstract class AbstractValidator
{
    protected final File installationDir;

    public AbstractValidator(File installationDir)
    {
        this.installationDir = installationDir;
    }

    /**
     * True when dir is a directory and file an existing file; file is normally beneath dir.
     */
    protected boolean isFileInDirectoryExists(File dir, File file)
    {
        // Does not check that file lies under dir; callers build it that way.
        return dir.isDirectory() && file.isFile();
    }
}
