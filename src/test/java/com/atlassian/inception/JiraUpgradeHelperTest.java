/*
 * Tests how JiraUpgradeHelper reads an installation and rewrites its setenv script, with each test
 * building its files under a temporary directory. A full installation is read value by value,
 * while an empty one gives null, the unknown version or an exception. Two tests carry startup
 * parameters from an old directory's script into a new one's, once with the Unix script and once
 * with the Windows batch script and its CRLF line endings.
 */
package com.atlassian.inception;

import static com.atlassian.inception.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JiraUpgradeHelperTest
{
    private static final String APP_PROPERTIES = "atlassian-jira/WEB-INF/classes/jira-application.properties";

    @TempDir
    Path dir;

    @Test
    void readsExistingInstallation() throws Exception
    {
        Path home = dir.resolve("home");
        // Properties allows spaces around =, so getHomeDir sees only the path.
        write(dir.resolve(APP_PROPERTIES), "jira.home = " + home + "\n");
        write(dir.resolve("atlassian-jira/META-INF/maven/com.atlassian.jira/jira-webapp-dist/pom.properties"), "version=4.4.1\n");
        // The AJP Connector comes first, so getHttpPort has to skip it to reach 8080; 8005 on the
        // root Server element is the control port.
        write(dir.resolve("conf/server.xml"), """
                <Server port="8005" shutdown="SHUTDOWN"><Service name="Catalina">
                  <Connector port="8009" protocol="AJP/1.3"/>
                  <Connector port="8080" protocol="HTTP/1.1"/>
                </Service></Server>""");
        // The comment line does not match; on the second line the pattern stops its capture at the
        // closing quote, giving jira.
        write(dir.resolve("bin/user.sh"), "# the run-as user\nJIRA_USER=\"jira\" ##\n");
        write(dir.resolve(".install4j/response.varfile"), "app.install.service$Boolean=true\napp.installation.id=1234-5678\n");

        JiraUpgradeHelper helper = new JiraUpgradeHelper(dir.toString());
        assertTrue(helper.isPotentialInstallationDir());
        assertTrue(helper.isHomeDirDefined());
        assertEquals(home.toFile(), helper.getHomeDir());
        assertEquals("4.4.1", helper.getExistingInstallationVersion());
        assertEquals(8005, helper.getRmiPort());
        assertEquals(8080L, helper.getHttpPort());
        assertTrue(helper.isInstalledAsService(dir.toString()));
        assertEquals("1234-5678", helper.getInstallationId());
        assertEquals("jira", helper.getUser());
    }

    @Test
    void missingOrEmptySettingsGiveNoValue() throws Exception
    {
        // Nothing has been written yet, so every reader below meets absent files.
        JiraUpgradeHelper helper = new JiraUpgradeHelper(dir.toString());
        assertFalse(helper.isPotentialInstallationDir());
        assertEquals(UpgradeHelper.UNKNOWN_VERSION, helper.getExistingInstallationVersion());
        assertNull(helper.getInstallationId());
        assertNull(helper.getUser());
        // Unlike the other readers, isInstalledAsService throws when the response file is absent
        // instead of returning a default.
        assertThrows(FileNotFoundException.class, () -> helper.isInstalledAsService(dir.toString()));

        // A blank jira.home trims to empty, which getHomeDir treats as no home.
        write(dir.resolve(APP_PROPERTIES), "jira.home=  \n");
        // The only Connector is AJP, so getHttpPort is expected to return null.
        write(dir.resolve("conf/server.xml"), "<Server port=\"8005\"><Connector port=\"8009\" protocol=\"AJP/1.3\"/></Server>");
        write(dir.resolve(".install4j/response.varfile"), "app.install.service$Boolean=false\n");
        // Writing the properties file also creates its parent directories, which is what
        // isPotentialInstallationDir looks for.
        assertTrue(helper.isPotentialInstallationDir());
        assertFalse(helper.isHomeDirDefined());
        assertNull(helper.getHomeDir());
        assertNull(helper.getHttpPort());
        assertFalse(helper.isInstalledAsService(dir.toString()));
    }

    @Test
    void carriesStartupSettingsIntoNewInstallation() throws Exception
    {
        Path oldDir = dir.resolve("old");
        Path newDir = dir.resolve("new");
        // setenv.sh is the script used whenever os.name does not start with Windows.
        write(oldDir.resolve("bin/setenv.sh"), """
                JVM_MINIMUM_MEMORY="512m"
                JVM_MAXIMUM_MEMORY="1024m"
                JVM_SUPPORT_RECOMMENDED_ARGS="-Dsupport=yes"
                #DISABLE_NOTIFICATIONS=" -Datlassian.mail.senddisabled=true"
                """);
        // The new script lists the variables in another order, has lines the old one lacks, and
        // refers to ${JVM_MINIMUM_MEMORY} inside JAVA_OPTS.
        write(newDir.resolve("bin/setenv.sh"), """
                JVM_SUPPORT_RECOMMENDED_ARGS=""
                JVM_MINIMUM_MEMORY="256m"
                JVM_MAXIMUM_MEMORY="768m"
                JIRA_MAX_PERM_SIZE=128m
                DISABLE_NOTIFICATIONS=" -Datlassian.mail.senddisabled=true"
                JAVA_OPTS="-Xms${JVM_MINIMUM_MEMORY}"
                """);

        UpgradeHelper.StartupParameters params = new JiraUpgradeHelper(oldDir.toString()).getStartupParameters();
        new JiraUpgradeHelper(newDir.toString()).setStartupParameters(params);

        // Each value changes on its own line and in the new script's order. JIRA_MAX_PERM_SIZE and
        // JAVA_OPTS, which the old script does not set, stay as they were. DISABLE_NOTIFICATIONS
        // takes on the old line's commented-out state.
        assertEquals("""
                JVM_SUPPORT_RECOMMENDED_ARGS="-Dsupport=yes"
                JVM_MINIMUM_MEMORY="512m"
                JVM_MAXIMUM_MEMORY="1024m"
                JIRA_MAX_PERM_SIZE=128m
                #DISABLE_NOTIFICATIONS=" -Datlassian.mail.senddisabled=true"
                JAVA_OPTS="-Xms${JVM_MINIMUM_MEMORY}"
                """, Files.readString(newDir.resolve("bin/setenv.sh")));
    }

    @Test
    void windowsInstallationUsesBatchScriptAndKeepsItsLineEnds() throws Exception
    {
        write(dir.resolve("old/bin/setenv.bat"), "set JVM_MAXIMUM_MEMORY=1024m\r\n");
        write(dir.resolve("new/bin/setenv.bat"), "rem memory\r\nset JVM_MAXIMUM_MEMORY=768m\r\nset JVM_MINIMUM_MEMORY=256m\r\n");
        // isWindows reads os.name on every call, and the property is shared by the whole JVM, so
        // it is restored in finally even if the copy throws.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try
        {
            new JiraUpgradeHelper(dir.resolve("new").toString())
                    .setStartupParameters(new JiraUpgradeHelper(dir.resolve("old").toString()).getStartupParameters());
        }
        finally
        {
            System.setProperty("os.name", osName);
        }
        // Only the matched value changes: the rem line and the CRLF endings are written back as
        // read, and JVM_MINIMUM_MEMORY keeps 256m because the old script does not set it.
        assertEquals("rem memory\r\nset JVM_MAXIMUM_MEMORY=1024m\r\nset JVM_MINIMUM_MEMORY=256m\r\n",
                Files.readString(dir.resolve("new/bin/setenv.bat")));
    }
}
