package com.atlassian.inception;

import com.atlassian.inception.modz.ModificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an existing installation for an upgrade. Paths are relative to the installation
 * directory; each product helper names its own files and variables.
 */
public abstract class AbstractUpgradeHelper implements UpgradeHelper
{
    /**
     * A setting of the setenv script: its Windows and Unix patterns, whose group 1 holds the value,
     * and the value to write there.
     */
    static class ParamDescription
    {
        final Pattern windowsPattern;
        final Pattern unixPattern;
        final String value;

        ParamDescription(final Pattern windowsPattern, final Pattern unixPattern, final String value)
        {
            this.windowsPattern = windowsPattern;
            this.unixPattern = unixPattern;
            this.value = value;
        }
    }

    /**
     * Resolved against the installation directory in getInstallationId, but against the argument
     * in isInstalledAsService.
     */
    private static final String RESPONSE_FILE = ".install4j/response.varfile";
    /**
     * Connectors with exactly this protocol are skipped when looking for the HTTP port.
     */
    private static final String AJP_PROTOCOL = "AJP/1.3";

    private final File installationDir;

    public AbstractUpgradeHelper(String installationDir)
    {
        this.installationDir = new File(installationDir);
    }

    /**
     * The file and directory names below are relative to the installation directory.
     */
    abstract String getWebappDirName();

    abstract String getHomePropertyName();

    abstract String getHomePropertyFileName();

    abstract String getVersionPropertyFileName();

    abstract String getUserVariableName();

    public boolean isPotentialInstallationDir() throws IOException
    {
        // Both must exist; a home property file alone does not qualify.
        return new File(installationDir, getWebappDirName()).isDirectory()
                && new File(installationDir, getHomePropertyFileName()).isFile();
    }

    public boolean isHomeDirDefined() throws IOException
    {
        return getHomeDir() != null;
    }

    /**
     * Null when the home property file is missing or does not set the home property.
     */
    public File getHomeDir()
    {
        // A missing file yields empty properties, so this returns null rather than throwing.
        final String home = loadProperties(new File(installationDir, getHomePropertyFileName())).getProperty(getHomePropertyName());
        // A blank value counts as unset. Trimming also drops trailing spaces, which Properties
        // keeps.
        return (home == null || home.trim().isEmpty()) ? null : new File(home.trim());
    }

    public String getExistingInstallationVersion()
    {
        // UNKNOWN_VERSION when the file or the key is missing.
        return loadProperties(new File(installationDir, getVersionPropertyFileName())).getProperty("version", UNKNOWN_VERSION);
    }

    /**
     * The control port: the port attribute of the root Server element.
     */
    public long getRmiPort() throws SAXException, IOException, ParserConfigurationException
    {
        // An absent attribute reads as "", and parsing that throws NumberFormatException.
        return Long.parseLong(parseServerXml().getDocumentElement().getAttribute("port"));
    }

    /**
     * The port of the first Connector that is not an AJP one; null when there is none.
     */
    public Long getHttpPort() throws SAXException, IOException, ParserConfigurationException
    {
        // Elements come in document order, so an AJP connector listed before the HTTP one is
        // passed over.
        final NodeList connectors = parseServerXml().getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++)
        {
            final Element connector = (Element) connectors.item(i);
            // A Connector without a protocol attribute reads as "", which is not AJP, so it is
            // taken.
            if (!AJP_PROTOCOL.equals(connector.getAttribute("protocol")))
            {
                return Long.valueOf(connector.getAttribute("port"));
            }
        }
        return null;
    }

    /**
     * Reads the installer's recorded answers in installDir; a missing file throws
     * FileNotFoundException.
     */
    public boolean isInstalledAsService(final String installDir) throws IOException
    {
        final File responseFile = new File(installDir, RESPONSE_FILE);
        if (!responseFile.isFile())
        {
            throw new FileNotFoundException(responseFile.getAbsolutePath());
        }
        // Any value other than exactly "true", including a missing key, gives false.
        return "true".equals(loadProperties(responseFile).getProperty("app.install.service$Boolean"));
    }

    public String getInstallationId()
    {
        return loadProperties(new File(installationDir, RESPONSE_FILE)).getProperty("app.installation.id");
    }

    /**
     * The run-as user set in bin/user.sh, for example JIRA_USER="jira"; null when it is not set.
     */
    public String getUser()
    {
        // Leading spaces and quotes are optional, and the value stops at a quote or whitespace. A
        // commented-out line does not match because only whitespace may precede the name.
        return findFirst(new File(installationDir, "bin/user.sh"),
                Pattern.compile("^\\s*" + Pattern.quote(getUserVariableName()) + "\\s*=\\s*\"?([^\"\\s]*)\"?"));
    }

    /**
     * Group 1 of the first line of this platform's setenv script that the platform's pattern
     * matches; null when none does or there is no script.
     */
    String extractVariableFromEnvScript(final Pattern windowsPattern, final Pattern unixPattern)
    {
        // The platform is decided from os.name at each call.
        return findFirst(getEnvScript(), isWindows() ? windowsPattern : unixPattern);
    }

    /**
     * Rewrites this platform's setenv script in place: in each line that a description's pattern
     * matches, group 1 is replaced by the description's value unless that is null. Everything else,
     * line endings included, is written back as it was read.
     */
    void updateEnvVariables(final ParamDescription[] values) throws IOException
    {
        final boolean windows = isWindows();
        final File script = getEnvScript();
        // ISO-8859-1 maps every byte to one char and back, so bytes in any other encoding are
        // written back unchanged.
        final String content = new String(Files.readAllBytes(script.toPath()), StandardCharsets.ISO_8859_1);
        final StringBuilder updated = new StringBuilder(content.length());
        // The lookbehind keeps each "\n" on its piece. A last line without a line end stays as it
        // is.
        for (final String lineWithEnd : content.split("(?<=\n)"))
        {
            // For "a=1\r\n" (length 5) end is 3, so line is "a=1" and "\r\n" is appended back
            // afterwards.
            final int end = lineWithEnd.length() - (lineWithEnd.endsWith("\r\n") ? 2 : lineWithEnd.endsWith("\n") ? 1 : 0);
            String line = lineWithEnd.substring(0, end);
            for (final ParamDescription description : values)
            {
                final Matcher matcher = (windows ? description.windowsPattern : description.unixPattern).matcher(line);
                // A null value leaves the line alone. Several descriptions may edit one line in
                // turn, each matching the line as already edited.
                if (description.value != null && matcher.find())
                {
                    // Only the first match per description and line is replaced.
                    line = line.substring(0, matcher.start(1)) + description.value + line.substring(matcher.end(1));
                }
            }
            updated.append(line).append(lineWithEnd.substring(end));
        }
        Files.write(script.toPath(), updated.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private boolean isWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

    private File getEnvScript()
    {
        return new File(installationDir, isWindows() ? "bin/setenv.bat" : "bin/setenv.sh");
    }

    private Document parseServerXml() throws SAXException, IOException, ParserConfigurationException
    {
        // Parsed again on every call.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(installationDir, ModificationHelper.SERVER_XML_FILE));
    }

    /**
     * Group 1 of the first line of the file that the pattern matches; null when none does or the
     * file does not exist.
     */
    private String findFirst(final File file, final Pattern pattern)
    {
        if (file.isFile())
        {
            try
            {
                for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
                {
                    final Matcher matcher = pattern.matcher(line);
                    if (matcher.find())
                    {
                        return matcher.group(1);
                    }
                }
            }
            catch (IOException e)
            {
                // Read errors surface as an unchecked exception; a missing file is not an error.
                throw new RuntimeException("Error reading '" + file.getAbsolutePath() + "'", e);
            }
        }
        return null;
    }

    /**
     * The file's properties; none when it does not exist.
     */
    private Properties loadProperties(final File file)
    {
        final Properties properties = new Properties();
        if (!file.isFile())
        {
            return properties;
        }
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            // Properties.load(InputStream) reads ISO-8859-1.
            properties.load(in);
            return properties;
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error reading '" + file.getAbsolutePath() + "'", e);
        }
        finally
        {
            // Also runs when opening failed and in is still null.
            IOUtils.closeQuietly(in);
        }
    }
}
