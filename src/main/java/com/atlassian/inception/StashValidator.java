/*
 * Recognises an existing installation by stash-context.xml under the webapp's WEB-INF/classes,
 * which the inherited isFileInDirectoryExists checks. An existing home directory is recognised by
 * a .version file directly inside it.
 */
package com.atlassian.inception;

import java.io.File;

public class StashValidator extends AbstractValidator
{
    static final String STASH_VERSION_FILE_NAME = ".version";

    public StashValidator(File installationDirectory)
    {
        super(installationDirectory);
    }

    public boolean isExistingInstallationDirectory()
    {
        File contextFile = new File(installationDir,
                File.separator + "atlassian-stash" + File.separator + "WEB-INF" + File.separator
                        + "classes" + File.separator + "stash-context.xml");
        return isFileInDirectoryExists(installationDir, contextFile);

    }

    public boolean isExistingHomeDirectory(String homeDirectoryPath)
    {
        final File homeDir = new File(homeDirectoryPath);
        final File versionFile = new File(homeDir, STASH_VERSION_FILE_NAME);

        // isFile is false both for a missing path and for a directory named .version.
        return versionFile.isFile();
    }
}
