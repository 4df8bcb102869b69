/*
 * Jira variant of the modification report: collects modified, removed and added files under an
 * installation, writes them to a text file and returns their paths. Detection and formatting come
 * from ModificationHelper, while this class supplies the Jira directory name, the paths to leave
 * out and the directories the install-level scan skips. The report is opened only after detection
 * has finished, so a detection failure leaves no file. The constructor always passes false to the
 * base class, so the class-path stream mapper is used here.
 */
package com.atlassian.inception.modz;

import com.atlassian.modzdetector.Modifications;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class JiraModificationHelper extends ModificationHelper {

    /**
     * Plays the same role as in the Confluence helper, with atlassian-jira in place of confluence:
     * each name is resolved against the install directory and excluded along with its contents.
     */
    private static final String[] EXCLUDES = {"atlassian-jira", "logs", "work", "temp", ".install4j"};

    public JiraModificationHelper(File appBaseDir, File classpathBaseDir, File registryFile, File installDir, File installerRegistry, boolean fileSystemOnlyMapper) {
        super(appBaseDir, classpathBaseDir, registryFile, installDir, installerRegistry, false);
    }


    public List<String> saveModzFile(String fileName) throws IOException {

        // Changes to jira-application.properties and entityengine.xml are dropped, and the report
        // text explains that they are migrated automatically.
        Modifications modifications = getModifiedFiles(
                "atlassian-jira" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "jira-application.properties",
                "atlassian-jira" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "entityengine.xml");
        // Added files hidden from the report: the registry itself, release.info, entityengine.xml
        // and install.reg.
        List<String> addedFiles = getAdditionalFiles(
                "atlassian-jira" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "hash-registry.properties",
                "atlassian-jira" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "com" + File.separator + "atlassian" + File.separator + "jira" + File.separator + "util" + File.separator + "system" + File.separator + "release.info",
                "atlassian-jira" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "entityengine.xml",
                "install.reg");

        FileWriter writer = new FileWriter(fileName);
        try {
            writer.write("The following provides a list of file modifications within the atlassian-jira directory.\n\n");

            // Printed only when no install.reg was found, so only the web application was
            // compared.
            if (!isInstallRegistryExists) {
                writer.write("Note that modifications to other directories will not be detected.\n");
                writer.write("The modifications listed below would need to be manually applied to the installed version. Changes to jira-application.properties and entityengine.xml files are not shown because those changes will be migrated automatically. The backup of the previous installation directory will contain the modified files.\n\n");
            }

            writeMods(modifications, addedFiles, writer);

            // The order matches the report sections: modified, removed, added.
            final List<String> allModz = new ArrayList<>();
            allModz.addAll(modifications.modifiedFiles);
            allModz.addAll(modifications.removedFiles);
            allModz.addAll(addedFiles);
            return allModz;
        } finally {
            IOUtils.closeQuietly(writer);
        }

    }

    public InstallTimeRegistrationFilter createInstallRegFilter() {
        return new InstallTimeRegistrationFilter(installDir, EXCLUDES);
    }

    public void writeInstallerRegistry(String hashRegistryFile, String installDir) throws IOException {
        super.writeInstallerRegistry(hashRegistryFile, installDir, EXCLUDES);
    }

}
