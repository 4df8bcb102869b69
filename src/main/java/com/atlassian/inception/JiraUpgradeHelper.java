/*
 * Supplies application-specific names to AbstractUpgradeHelper: the webapp directory, the home
 * property and its file, the version properties file and the user variable. Startup settings are
 * kept in environment scripts. Each setting has a pair of regexes, the first for lines starting
 * with set and the second for lines without it. getStartupParameters captures the current values
 * through extractVariableFromEnvScript. setStartupParameters hands the same pattern pairs, with
 * the captured values, to updateEnvVariables.
 */
package com.atlassian.inception;

import java.io.IOException;
import java.util.regex.Pattern;

public class JiraUpgradeHelper extends AbstractUpgradeHelper
{
    /**
     * Snapshot of the five captured script values. setStartupParameters reads them through the
     * private fields, and each holds whatever extractVariableFromEnvScript returned for its
     * pattern pair.
     */
    public class JiraStartupParameters implements StartupParameters
    {
        private final String jvmMaxMemory;
        private final String jvmMinMemory;
        private final String jvmPermSize;
        private final String jvmSupportArgs;
        private final String disableMailLine;

        public JiraStartupParameters(final String jvmMaxMemory, final String jvmMinMemory, final String jvmPermSize, final String jvmSupportArgs, final String disableMailLine)
        {
            this.jvmMaxMemory = jvmMaxMemory;
            this.jvmMinMemory = jvmMinMemory;
            this.jvmPermSize = jvmPermSize;
            this.jvmSupportArgs = jvmSupportArgs;
            this.disableMailLine = disableMailLine;
        }
    }

    /**
     * Group 1 captures the size, which must be digits followed by exactly one unit letter. For
     * example, set JVM_MINIMUM_MEMORY="512m" yields 512m, while a bare 512 with no unit does not
     * match. The maximum-memory and perm-size patterns below have the same form.
     */
    static final Pattern WIN_JVM_MINIMUM_MEMORY_PATTERN = Pattern.compile("^\\s*set\\s+JVM_MINIMUM_MEMORY\\s*=\\s*\"?(\\d+[mMkKgG])\"?\\s*$");
    static final Pattern NIX_JVM_MINIMUM_MEMORY_PATTERN = Pattern.compile("^\\s*JVM_MINIMUM_MEMORY\\s*=\\s*\"?(\\d+[mMkKgG])\"?\\s*$");

    static final Pattern WIN_JVM_MAXIMUM_MEMORY_PATTERN = Pattern.compile("^\\s*set\\s+JVM_MAXIMUM_MEMORY\\s*=\\s*\"?(\\d+[mMkKgG])\"?\\s*$");
    static final Pattern NIX_JVM_MAXIMUM_MEMORY_PATTERN = Pattern.compile("^\\s*JVM_MAXIMUM_MEMORY\\s*=\\s*\"?(\\d+[mMkKgG])\"?\\s*$");

    /**
     * Group 1 takes everything between the optional quotes that contains no double quote, so a
     * value such as -Da=1 -Db=2 is captured whole.
     */
    static final Pattern WIN_JVM_SUPPORT_ARGS_PATTERN = Pattern.compile("^\\s*set\\s+JVM_SUPPORT_RECOMMENDED_ARGS\\s*=\\s*\"?([^\"]*)\"?\\s*$");
    static final Pattern NIX_JVM_SUPPORT_ARGS_PATTERN = Pattern.compile("^\\s*JVM_SUPPORT_RECOMMENDED_ARGS\\s*=\\s*\"?([^\"]*)\"?\\s*$");

    static final Pattern WIN_JVM_MAX_PERMGEN_PATTERN = Pattern.compile("^\\s*set\\s+JIRA_MAX_PERM_SIZE\\s*=\\s*\"?(\\d+[mMkKgG])\"?\\s*$");
    static final Pattern NIX_JVM_MAX_PERMGEN_PATTERN = Pattern.compile("^\\s*JIRA_MAX_PERM_SIZE\\s*=\\s*\"?(\\d+[mMkKgG])\"?\\s*$");

    /**
     * Unlike the others, these patterns capture the whole line, and they also match commented-out
     * forms (rem in the first, # in the second). The line is therefore picked up whether the
     * setting is active or commented out.
     */
    static final Pattern WIN_DISABLE_MAIL_PATTERN = Pattern.compile("^(\\s*(rem\\s*)?(set\\s*)?\\s+DISABLE_NOTIFICATIONS\\s*=.*)$");
    static final Pattern NIX_DISABLE_MAIL_PATTERN =  Pattern.compile("^(\\s*\\#?\\s*DISABLE_NOTIFICATIONS\\s*=.*)$");

    public JiraUpgradeHelper(String installationDir)
    {
        super(installationDir);
    }

    String getWebappDirName()
    {
        return "atlassian-jira";
    }

    String getHomePropertyName()
    {
        return "jira.home";
    }

    String getHomePropertyFileName()
    {
        return "atlassian-jira/WEB-INF/classes/jira-application.properties";
    }

    String getVersionPropertyFileName()
    {
        return "atlassian-jira/META-INF/maven/com.atlassian.jira/jira-webapp-dist/pom.properties";
    }

    String getUserVariableName()
    {
        return "JIRA_USER";
    }

    @Override
    public StartupParameters getStartupParameters()
    {
        return new JiraStartupParameters(getJvmMaxMemory(), getJvmMinMemory(), getJvmPermSize(), getJvmSupportArgs(), getDisableMailLine());
    }

    @Override
    public void setStartupParameters(final StartupParameters params) throws IOException
    {
        // Parameters of any other StartupParameters type are ignored without error.
        if (params instanceof JiraStartupParameters)
        {
            final JiraStartupParameters jiraParams = (JiraStartupParameters) params;

            // Each entry pairs both patterns of one setting with the value captured for it, so
            // updateEnvVariables gets the same pairs the getters read with.
            final AbstractUpgradeHelper.ParamDescription[] values = {
                    new AbstractUpgradeHelper.ParamDescription(WIN_JVM_MINIMUM_MEMORY_PATTERN, NIX_JVM_MINIMUM_MEMORY_PATTERN, jiraParams.jvmMinMemory),
                    new AbstractUpgradeHelper.ParamDescription(WIN_JVM_MAXIMUM_MEMORY_PATTERN, NIX_JVM_MAXIMUM_MEMORY_PATTERN, jiraParams.jvmMaxMemory),
                    new AbstractUpgradeHelper.ParamDescription(WIN_JVM_SUPPORT_ARGS_PATTERN, NIX_JVM_SUPPORT_ARGS_PATTERN, jiraParams.jvmSupportArgs),
                    new AbstractUpgradeHelper.ParamDescription(WIN_JVM_MAX_PERMGEN_PATTERN, NIX_JVM_MAX_PERMGEN_PATTERN, jiraParams.jvmPermSize),
                    new AbstractUpgradeHelper.ParamDescription(WIN_DISABLE_MAIL_PATTERN, NIX_DISABLE_MAIL_PATTERN, jiraParams.disableMailLine),
            };
            updateEnvVariables(values);
        }
    }

    public String getJvmMinMemory()
    {
        return extractVariableFromEnvScript(WIN_JVM_MINIMUM_MEMORY_PATTERN, NIX_JVM_MINIMUM_MEMORY_PATTERN);

    }

    public String getJvmMaxMemory()
    {
        return extractVariableFromEnvScript(WIN_JVM_MAXIMUM_MEMORY_PATTERN, NIX_JVM_MAXIMUM_MEMORY_PATTERN);
    }

    public String getJvmSupportArgs()
    {
        return extractVariableFromEnvScript(WIN_JVM_SUPPORT_ARGS_PATTERN, NIX_JVM_SUPPORT_ARGS_PATTERN);
    }

    public String getJvmPermSize()
    {
        return extractVariableFromEnvScript(WIN_JVM_MAX_PERMGEN_PATTERN, NIX_JVM_MAX_PERMGEN_PATTERN);
    }

    /**
     * Returns the full matched line rather than a bare value, because the disable-mail patterns
     * capture the whole line.
     */
    private String getDisableMailLine()
    {
        return extractVariableFromEnvScript(WIN_DISABLE_MAIL_PATTERN, NIX_DISABLE_MAIL_PATTERN);
    }
}
