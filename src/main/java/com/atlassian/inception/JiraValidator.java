/*
 * Recognises an existing installation by the application properties file under the webapp's
 * WEB-INF/classes, and an existing home directory by the log file under its log folder. Each check
 * only builds the paths; the inherited isFileInDirectoryExists receives the directory and file and
 * makes the decision.
 */
package com.atlassian.inception;

import java.io.File;

public class JiraValidator extends AbstractValidator
{
    public JiraValidator(File installationDirectory)
    {
        super(installationDirectory);
    }

    public boolean isExistingInstallationDirectory()
    {
        File propsFile = new File(installationDir,
                File.separator + "atlassian-jira" + File.separator + "WEB-INF" + File.separator
                        + "classes" + File.separator + "jira-application.properties");
        return isFileInDirectoryExists(installationDir, propsFile);
    }

    public boolean isExistingHomeDirectory(String homeDirectory)
    {
        File homeDir = new File(homeDirectory);
        File logFile = new File(homeDir, "log" + File.separator + "atlassian-jira.log");
        return isFileInDirectoryExists(homeDir, logFile);
    }
}
