/*
 * Runs the upgrade steps in order against two installation directories, the old one first and the
 * new one second. It checks that the old directory is an existing installation, prints what one
 * helper reads from it, and writes a modification report into the working directory. It then
 * copies the startup, database and customised property settings across, checks the old HTTP port
 * and writes the new installation's registry. The old directory is only read, apart from the
 * database and property files written into its home directory, and any exception ends the run
 * because main declares throws Exception.
 */
import com.atlassian.inception.JiraDbConfigMigrator;
import com.atlassian.inception.JiraMigrationHelper;
import com.atlassian.inception.JiraUpgradeHelper;
import com.atlassian.inception.JiraValidator;
import com.atlassian.inception.PortChecker;
import com.atlassian.inception.modz.ModificationHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Plays the installer's part in an upgrade: reads the old installation and carries its settings
 * into the new one. Arguments: the old installation's directory, then the new one's.
 */
public class UpgradeExample
{
    public static void main(String[] args) throws Exception
    {
        // Both paths are made absolute so that the printed messages and the registry path built at
        // the end name full locations; a missing argument throws ArrayIndexOutOfBoundsException
        // before anything is read.
        final String oldDir = new File(args[0]).getAbsolutePath();
        final String newDir = new File(args[1]).getAbsolutePath();

        if (!new JiraValidator(new File(oldDir)).isExistingInstallationDirectory())
        {
            System.out.println(oldDir + " is not an existing installation: it has no atlassian-jira/WEB-INF/classes/jira-application.properties");
            // Status 1 ends the run before any file is written.
            System.exit(1);
        }

        final JiraUpgradeHelper oldHelper = new JiraUpgradeHelper(oldDir);
        System.out.println("Version: " + oldHelper.getExistingInstallationVersion());
        System.out.println("Home directory: " + oldHelper.getHomeDir());
        System.out.println("Control port: " + oldHelper.getRmiPort());
        // Kept in a variable because it is null when every Connector in the old server.xml is AJP,
        // and the port check at the end must handle that case.
        final Long httpPort = oldHelper.getHttpPort();
        System.out.println("HTTP port: " + httpPort);
        // isInstalledAsService throws FileNotFoundException when the old directory has no
        // installer response file, which stops the run at this point.
        System.out.println("Installed as a service: " + oldHelper.isInstalledAsService(oldDir));
        System.out.println("Installation id: " + oldHelper.getInstallationId());
        System.out.println("Run-as user: " + oldHelper.getUser());

        final File report = new File("modz-report.txt").getAbsoluteFile();
        // The returned list holds the modified, then removed, then added paths, so its size is the
        // total count of changes also written to the report.
        final List<String> modz = ModificationHelper.createJiraHelper(oldDir).saveModzFile(report.getPath());
        System.out.println("Modification report: " + report + " (" + modz.size() + " paths)");

        // The new installation's setenv script is read before it is rewritten, so it must already
        // exist there.
        new JiraUpgradeHelper(newDir).setStartupParameters(oldHelper.getStartupParameters());
        System.out.println("Startup settings carried into the new installation's setenv script");

        final JiraDbConfigMigrator dbConfigMigrator = new JiraDbConfigMigrator(oldDir);
        // The migrator test expects saveDbConfig to write dbconfig.xml into the home directory,
        // and to return true without touching a dbconfig.xml that is already there.
        System.out.println("Database settings migrated: " + dbConfigMigrator.saveDbConfig(dbConfigMigrator.loadDbConfig()));

        final File oldAppProperties = new File(oldDir, "atlassian-jira/WEB-INF/classes/" + JiraMigrationHelper.JIRAAPP_FILENAME);
        // ISO-8859-1 is the encoding java.util.Properties uses for byte streams, so the text
        // matches what the helpers read.
        final JiraMigrationHelper migrationHelper = new JiraMigrationHelper(oldDir,
                new String(Files.readAllBytes(oldAppProperties.toPath()), StandardCharsets.ISO_8859_1));
        // The overlay is built from the text read above, before the new installation's properties
        // file is reset, which is the same order the helper test uses.
        migrationHelper.createJiraConfigOverlay();
        migrationHelper.clearJiraApplicationProperties(newDir);
        System.out.println("Customised properties moved to " + new File(oldHelper.getHomeDir(), JiraMigrationHelper.JIRACONFIG_FILENAME));

        // Every connector in the old server.xml was AJP, so there is no port to check.
        if (httpPort == null)
        {
            System.out.println("No HTTP port to check");
        }
        else
        {
            final PortChecker portChecker = new PortChecker(httpPort.intValue());
            // Per the port test, isValidPortRange accepts 1 to 65535 and canConnect is false while
            // something holds the port.
            System.out.println("HTTP port in range: " + portChecker.isValidPortRange() + ", free now: " + portChecker.canConnect(null));
        }

        // Written last, after every other change to the new directory, so a later modification
        // report compares against the installation as it now stands.
        ModificationHelper.createJiraHelper(newDir).writeInstallerRegistry(newDir + "/install.reg", newDir);
        System.out.println("Installer registry written: " + new File(newDir, "install.reg"));
    }
}
