/*
 * Writes a plain-text report of changes to a Confluence installation and returns the changed
 * paths, using the shared detection in ModificationHelper with Confluence-specific paths.
 * saveModzFile first gathers modified and removed files, then added files, each with its own list
 * of paths to drop. Only after that does it open the report file, so a failure during detection
 * leaves no report written. The same EXCLUDES list feeds both the filter used when scanning the
 * install directory and the one used when writing the installer registry, so both scans cover the
 * same set of directories.
 */
package com.atlassian.inception.modz;

import com.atlassian.modzdetector.Modifications;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ConfluenceModificationHelper extends ModificationHelper {

    /**
     * Directory names resolved against the install directory; each one, and everything beneath it,
     * is skipped by the install-level scan.
     */
    private static final String[] EXCLUDES = {"confluence", "logs", "work", "temp", ".install4j"};

    public ConfluenceModificationHelper(File appBaseDir, File classpathBaseDir, File registryFile, File installDir, File installerRegistry, boolean fileSystemOnlyMapper) {
        super(appBaseDir, classpathBaseDir, registryFile, installDir, installerRegistry, fileSystemOnlyMapper);
    }

    public List<String> saveModzFile(String fileName) throws IOException {

        // Only confluence-init.properties is dropped from the modified and removed files, while
        // the added-file list below also drops the registry itself, log4j.properties and
        // install.reg.
        Modifications modifications = getModifiedFiles(
                "confluence" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "confluence-init.properties");
        List<String> addedFiles = getAdditionalFiles(
                "confluence" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "hash-registry.properties",
                "confluence" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "confluence-init.properties",
                "confluence" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "log4j.properties",
                "install.reg");

        FileWriter writer = new FileWriter(fileName);
        try {
            writer.write("The following provides a list of file modifications within the confluence directory.\n\n");
            // These extra notes appear only when no install.reg was found, that is, when only the
            // web application directory was compared.
            if (!isInstallRegistryExists) {
                writer.write("Note that modifications to other directories will not be detected.\n");
                writer.write("The modifications listed below would need to be manually applied to the installed version. The Confluence home location will be automatically migrated so there is no need to update the confluence-init.properties file.  The backup of the previous installation directory will contain the modified files.\n\n");
            }

            writeMods(modifications, addedFiles, writer);

            // The returned list follows the report sections in order: modified, then removed, then
            // added.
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
