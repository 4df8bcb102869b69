/*
 * Detects differences between an installed web application and hash registries recorded earlier,
 * and writes them out as a report. The constructor validates the directories and registry files
 * and picks a stream mapper. getModifiedFiles and getAdditionalFiles each compare the web
 * application against its registry and, when install.reg exists, also compare the install
 * directory against that second registry, merge the results and drop the whitelisted paths.
 * Subclasses supply the report text and the excluded directories through the abstract methods, and
 * writeInstallerRegistry creates the install-level registry that the later comparison reads.
 */
package com.atlassian.inception.modz;

import com.atlassian.modzdetector.FilesystemStreamMapper;
import com.atlassian.modzdetector.HashRegistry;
import com.atlassian.modzdetector.MD5HashAlgorithm;
import com.atlassian.modzdetector.Modifications;
import com.atlassian.modzdetector.ModzDetector;
import com.atlassian.modzdetector.ModzRegistryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class ModificationHelper {

    public static final String SERVER_XML_FILE = "conf" + File.separator + "server.xml";

    File baseDir;
    WebAppStreamMapper mapper;
    File registryFile;
    /**
     * Set only by the constructor, when install.reg exists; otherwise installDir and
     * installerRegistry stay null, and the install-level branches below run only when this flag is
     * true.
     */
    boolean isInstallRegistryExists = false;
    File installDir;
    File installerRegistry;

    /**
     * Builds every path from the one install directory: the web application is its confluence
     * subdirectory, the registry sits in WEB-INF/classes and the installer registry is install.reg
     * at the top level.
     */
    public static ModificationHelper createConfluenceHelper(String installDir, boolean fileSystemOnlyMapper)  {
        return new ConfluenceModificationHelper(
                new File(installDir, "confluence"),
                new File(installDir, "confluence/WEB-INF/classes"),
                new File(installDir, "confluence/WEB-INF/classes/hash-registry.properties"),
                new File(installDir),
                new File(installDir, "install.reg"),
                fileSystemOnlyMapper);
    }

    public static ModificationHelper createJiraHelper(String installDir) {
        return new JiraModificationHelper(
                new File(installDir, "atlassian-jira"),
                new File(installDir, "atlassian-jira/WEB-INF/classes"),
                new File(installDir, "atlassian-jira/WEB-INF/classes/hash-registry.properties"),
                new File(installDir),
                new File(installDir, "install.reg"),
                false
                );
    }

    /**
     * Throws IllegalArgumentException for an unreadable app directory or registry file; the
     * class-path directory is checked only when the class-path mapper is chosen.
     */
    public ModificationHelper(File appBaseDir, File classpathBaseDir, File mainRegistry, File installDir, File installerRegistry, boolean fileSystemOnlyMapper) {

        this.baseDir = checkReadableDir(appBaseDir, "appBaseDir");
        this.registryFile = checkReadableFile(mainRegistry, "mainRegistry");

        if (fileSystemOnlyMapper)
        {
            mapper = new FileSystemOnlyWebAppStreamMapper(baseDir);
        }
        else
        {
            mapper = new FileSystemClassPathWebAppStreamMapper(baseDir, checkReadableDir(classpathBaseDir, "classpathBaseDir"));
        }

        // A missing install.reg is not an error; it only limits detection to the web application.
        if (installerRegistry.exists()) {
            this.installDir = checkReadableDir(installDir, "installDir");
            this.installerRegistry = checkReadableFile(installerRegistry, "installerRegistry");
            isInstallRegistryExists = true;
        }
    }

    public Modifications getModifiedFiles(String... whiteList) {

        final ModzDetector webAppDetector = createWebAppModsDetector();

        FileInputStream webAppRegistryStream = null;
        FileInputStream installerRegistryStream = null;
        try {
            webAppRegistryStream = new FileInputStream(registryFile);
            Modifications modifiedFiles = webAppDetector.getModifiedFiles(webAppRegistryStream);

            if (isInstallRegistryExists) {
                installerRegistryStream = new FileInputStream(installerRegistry);
                ModzDetector installerDetector = createInstallerDetector();
                Modifications installerMods = installerDetector.getModifiedFiles(installerRegistryStream);
                // The value returned by append becomes the combined result of both comparisons.
                modifiedFiles = modifiedFiles.append(installerMods);
            }

            // Whitelist entries are removed by exact string equality, and an entry that is not
            // present is ignored.
            for (String s : whiteList) {
                modifiedFiles.modifiedFiles.remove(s);
                modifiedFiles.removedFiles.remove(s);
            }

            return modifiedFiles;
        } catch (ModzRegistryException e) {
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(webAppRegistryStream);
            IOUtils.closeQuietly(installerRegistryStream);
        }

    }

    public List<String> getAdditionalFiles(String... whiteList)
    {
        final ModzDetector webAppDetector = createWebAppModsDetector();

        FileInputStream webAppRegistryStream = null;
        FileInputStream installerRegistryStream = null;
        try {
            webAppRegistryStream = new FileInputStream(registryFile);
            // OPEN_FILTER scans the whole web application. The install-level scan below uses the
            // subclass filter, whose exclusions include the web application directory that this
            // first scan already covers.
            List<String> addedFiles = webAppDetector.getAddedFiles(webAppRegistryStream, baseDir, ModzDetector.OPEN_FILTER);

            if (isInstallRegistryExists) {
                ModzDetector installerDetector = createInstallerDetector();
                installerRegistryStream = new FileInputStream(installerRegistry);
                InstallTimeRegistrationFilter filter = createInstallRegFilter();
                addedFiles.addAll(installerDetector.getAddedFiles(installerRegistryStream, installDir, filter));

            }

            for (String s : whiteList) {
                addedFiles.remove(s);
            }

            return addedFiles;
        } catch (ModzRegistryException e) {
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(webAppRegistryStream);
            IOUtils.closeQuietly(installerRegistryStream);
        }
    }

    public abstract List<String> saveModzFile(String fileName) throws IOException;

    public abstract InstallTimeRegistrationFilter createInstallRegFilter();

    public abstract void writeInstallerRegistry(String hashRegistryFile, String installDir) throws IOException;

    private File checkReadableFile(File file, String name)
    {
        if(file.canRead() && file.isFile())
        {
            return file;
        }
        else
        {
            throw new IllegalArgumentException(name + " '" + file.getPath() + "' is not a readable file");
        }
    }

    private File checkReadableDir(File dir, String name)
    {
        if(!dir.isDirectory() || !dir.canRead())
        {
            throw new IllegalArgumentException(name + " '" + dir.getPath() + "' is not a readable directory");
        }
        else
        {
            return dir;
        }
    }

    /**
     * Keys and streams come from the install directory, filtered by the subclass exclusions; this
     * is valid only when isInstallRegistryExists is true, since installDir is null otherwise.
     */
    private ModzDetector createInstallerDetector() {
        InstallTimeRegistrationFilter filter = createInstallRegFilter();
        final FilesystemStreamMapper mapper = new FilesystemStreamMapper(installDir, filter);

        return new ModzDetector(new FileOnlyResourceAccessor(installDir), new MD5HashAlgorithm(), mapper);
    }

    private ModzDetector createWebAppModsDetector()
    {
        FileOnlyResourceAccessor baseDirAccessor = new FileOnlyResourceAccessor(baseDir);
        return new ModzDetector(baseDirAccessor, new MD5HashAlgorithm(), mapper);
    }

    /**
     * Records hashes of every file under installDir that the excludes do not cover into
     * hashRegistryFile; the directory scanned is this installDir parameter, not the field.
     */
    void writeInstallerRegistry(String hashRegistryFile, String installDir, String[] excludes) throws IOException {
        HashRegistry hashRegistry = new HashRegistry(hashRegistryFile);
        File install = new File(installDir);

        if(!install.isDirectory() || !install.canRead())
        {
            throw new IllegalArgumentException("given installDir is not a readable directory");
        }

        hashRegistry.registerFilesystem(install, new InstallTimeRegistrationFilter(install, excludes));
        hashRegistry.store();
    }

    /**
     * Example: an empty list writes a single tab-indented "(none)" line, and a list of two paths
     * writes two tab-indented lines.
     */
    private void writeBody(FileWriter writer, List<String> files) throws IOException {
        if (files.isEmpty()) {
            writer.write("\t(none)\n");
        }
        for (String file : files) {
            writer.write("\t" + file + "\n");
        }
    }

    /**
     * The sections always appear in the order modified, removed, added, each under its heading
     * even when empty.
     */
    protected void writeMods(Modifications modifications, List<String> addedFiles, FileWriter writer) throws IOException {
        writer.write("Modified files: \n");
        writeBody(writer, modifications.modifiedFiles);
        writer.write("Removed files:\n");
        writeBody(writer, modifications.removedFiles);
        writer.write("Added files:\n");
        writeBody(writer, addedFiles);
    }

}
