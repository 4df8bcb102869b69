/*
 * Tests the modification report and the installer registry against a hash registry of MD5 digests.
 * Each fixture writes hash-registry.properties with cp. keys for paths under WEB-INF/classes and
 * fs. keys for paths under the web-app directory, then changes, removes and adds files.
 * saveModzFile returns the modified, then removed, then added paths relative to the installation
 * and writes the same lists to the report. writeInstallerRegistry records the rest of the
 * installation so that later changes there are reported too.
 */
package com.atlassian.inception.modz;

import static com.atlassian.inception.TestFiles.md5;
import static com.atlassian.inception.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModificationHelperTest
{
    @TempDir
    Path dir;

    private Path install;
    private Path report;

    /**
     * A JIRA web app whose registry holds classpath and file system keys; afterwards one file is
     * changed, one removed, one added, and the whitelisted properties file changed.
     */
    private void jiraInstall() throws Exception
    {
        install = dir.resolve("jira");
        report = dir.resolve("modz.txt");
        Path classes = install.resolve("atlassian-jira/WEB-INF/classes");
        // jira-application.properties is excluded from the report, so its change is not listed.
        // admin.jsp is in the registry but never written, so it counts as removed, and index.jsp
        // matches its digest, so it is not listed at all.
        write(classes.resolve("hash-registry.properties"), "cp.jira-application.properties=" + md5("jira.home=/home\n")
                + "\ncp.com/acme/plugin.xml=" + md5("<plugin/>")
                + "\nfs.secure/admin.jsp=" + md5("admin")
                + "\nfs.index.jsp=" + md5("index") + "\n");
        write(classes.resolve("jira-application.properties"), "jira.home=/elsewhere\n");
        write(classes.resolve("com/acme/plugin.xml"), "<plugin version='2'/>");
        write(install.resolve("atlassian-jira/index.jsp"), "index");
        write(install.resolve("atlassian-jira/added.jsp"), "added");
    }

    @Test
    void reportsChangesInJiraWebApp() throws Exception
    {
        jiraInstall();
        // The expected order is modified, then removed, then added, the same order the report
        // uses.
        assertEquals(Arrays.asList("atlassian-jira/WEB-INF/classes/com/acme/plugin.xml", "atlassian-jira/secure/admin.jsp", "atlassian-jira/added.jsp"),
                ModificationHelper.createJiraHelper(install.toString()).saveModzFile(report.toString()));
        // The Modified files header ends with a space (\s) while the other two headers do not, so
        // the expected text keeps it.
        assertEquals("""
                The following provides a list of file modifications within the atlassian-jira directory.

                Note that modifications to other directories will not be detected.
                The modifications listed below would need to be manually applied to the installed version. Changes to jira-application.properties and entityengine.xml files are not shown because those changes will be migrated automatically. The backup of the previous installation directory will contain the modified files.

                Modified files:\s
                \tatlassian-jira/WEB-INF/classes/com/acme/plugin.xml
                Removed files:
                \tatlassian-jira/secure/admin.jsp
                Added files:
                \tatlassian-jira/added.jsp
                """, Files.readString(report));
    }

    @Test
    void installRegistryCoversTheRestOfTheInstallLessExcludedFolders() throws Exception
    {
        jiraInstall();
        // Files outside the web app that are written before the registry is taken become its
        // baseline.
        write(install.resolve("bin/setenv.sh"), "JVM_MINIMUM_MEMORY=256m\n");
        write(install.resolve("conf/server.xml"), "<Server/>");
        write(install.resolve("logs/catalina.out"), "started");
        ModificationHelper.createJiraHelper(install.toString())
                .writeInstallerRegistry(install.resolve("install.reg").toString(), install.toString());

        write(install.resolve("bin/setenv.sh"), "JVM_MINIMUM_MEMORY=512m\n");
        Files.delete(install.resolve("conf/server.xml"));
        // Changes under logs, including a new file, are not reported, but logs2 is, so the
        // exclusion does not cover every folder whose name merely begins with logs.
        write(install.resolve("logs/catalina.out"), "stopped");
        write(install.resolve("logs/new.log"), "new");
        write(install.resolve("logs2/kept.txt"), "kept");

        // Registry entries follow the web-app entries within each group: modified has plugin.xml
        // then setenv.sh, removed has admin.jsp then server.xml, and added has added.jsp then
        // logs2/kept.txt.
        assertEquals(Arrays.asList("atlassian-jira/WEB-INF/classes/com/acme/plugin.xml", "bin/setenv.sh",
                        "atlassian-jira/secure/admin.jsp", "conf/server.xml", "atlassian-jira/added.jsp", "logs2/kept.txt"),
                ModificationHelper.createJiraHelper(install.toString()).saveModzFile(report.toString()));
        // Writing a registry for an installation directory that does not exist throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ModificationHelper.createJiraHelper(install.toString())
                .writeInstallerRegistry(dir.resolve("missing.reg").toString(), dir.resolve("missing").toString()));
    }

    @Test
    void reportsChangesInConfluenceWebAppWithEitherMapper() throws Exception
    {
        install = dir.resolve("confluence-install");
        Path app = install.resolve("confluence");
        // Every key here is fs., even for class files. The changed confluence-init.properties and
        // the unlisted log4j.properties are both left out of the expected list.
        write(app.resolve("WEB-INF/classes/hash-registry.properties"), "fs.WEB-INF/lib/core.jar=" + md5("core")
                + "\nfs.WEB-INF/classes/confluence-init.properties=" + md5("confluence.home=/home")
                + "\nfs.login.vm=" + md5("login") + "\n");
        write(app.resolve("WEB-INF/lib/core.jar"), "patched core");
        write(app.resolve("WEB-INF/classes/confluence-init.properties"), "confluence.home=/elsewhere");
        write(app.resolve("WEB-INF/classes/log4j.properties"), "log4j.rootLogger=DEBUG");
        write(app.resolve("added.vm"), "added");

        // Both mapper settings must give the same list for a registry that uses only fs. keys.
        for (boolean fileSystemOnlyMapper : new boolean[] {true, false})
        {
            assertEquals(Arrays.asList("confluence/WEB-INF/lib/core.jar", "confluence/login.vm", "confluence/added.vm"),
                    ModificationHelper.createConfluenceHelper(install.toString(), fileSystemOnlyMapper)
                            .saveModzFile(dir.resolve("modz.txt").toString()));
        }
    }

    @Test
    void installWithoutWebAppRegistryIsRejected()
    {
        // A directory with no web-app hash registry is refused as soon as the helper is created,
        // before any report is written.
        assertThrows(IllegalArgumentException.class, () -> ModificationHelper.createJiraHelper(dir.toString()));
    }
}
