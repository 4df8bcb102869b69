/*
 * Carries customised settings from an existing install into an overlay file in the home directory.
 * The constructor loads the shipped defaults from jpm.xml, parses the old properties text passed
 * in by the caller, and resolves the home directory. createJiraConfigOverlay compares each old
 * value with its default through isModified and writes the differing ones to the overlay file.
 * clearJiraApplicationProperties separately rewrites the install's properties file so it holds
 * only the home path. The overlay works from the text given to the constructor, so rewriting that
 * file does not change what a later overlay call writes.
 */
package com.atlassian.inception;

import com.install4j.api.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This helper class provide utility methods to parse and extract properties
 * from the "jpm.xml" file in the WEB-INF/classes directory.
 */
public class JiraMigrationHelper
{
    private static final String JIRA_HOME = "jira.home";
    private static final String RELATIVE_PATH = "/atlassian-jira/WEB-INF/classes/";
    public static final String JPM_FILENAME = "jpm.xml";
    public static final String JIRAAPP_FILENAME = "jira-application.properties";
    public static final String JIRACONFIG_FILENAME = "jira-config.properties";

    /**
     * Defaults keyed by property name, read from jpm.xml; empty when that file is absent.
     */
    private Properties defaultProperties;
    private Properties existingJiraAppProperties;
    private File jiraHome;

    public JiraMigrationHelper(final String installDir, final String jiraAppPropertiesContent)
            throws IOException, DocumentException
    {
        defaultProperties = readJpmXmlFile(installDir);
        existingJiraAppProperties = parseJiraAppProperties(jiraAppPropertiesContent);
        jiraHome = new JiraUpgradeHelper(installDir).getHomeDir();
    }

    public void createJiraConfigOverlay() throws IOException
    {
        final Properties overlayProps = new Properties();

        // The home property is never copied into the overlay; clearJiraApplicationProperties keeps
        // it in the install's own properties file instead.
        for (final Object o : existingJiraAppProperties.keySet())
        {
            final String key = (String) o;
            final String value = existingJiraAppProperties.getProperty(key);

            if (isModified(key, value) && !JIRA_HOME.equals(key))
            {
                overlayProps.setProperty(key, value);
            }
        }

        // Written even when no property differs, which leaves an overlay holding only the header
        // comments that store adds.
        writeOverlayFile(overlayProps);
    }
    
    /**
     * Replaces the whole file, discarding every other property, with a single home entry set to
     * the absolute home path. FileOutputStream truncates any existing content first.
     */
    public void clearJiraApplicationProperties(final String installDir) throws IOException
    {
        final Properties jiraHomeProps = new Properties();
        jiraHomeProps.setProperty(JIRA_HOME, jiraHome.getAbsolutePath());
        String jiraAppPropertiesFileLocation = RELATIVE_PATH + JIRAAPP_FILENAME;
        File jiraAppPropertiesFile = new File(installDir, jiraAppPropertiesFileLocation);

        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(jiraAppPropertiesFile);
            jiraHomeProps.store(fileOutputStream, "This file should only contain the '" + JIRA_HOME + "' property. " +
                    "All other custom properties should be placed in '" + JIRACONFIG_FILENAME + "' located in your JIRA home directory");
        }
        finally
        {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    private Properties parseJiraAppProperties(final String jiraAppPropertiesContent) throws IOException
    {
        final Properties jiraAppProps = new Properties();
        // Uses standard properties syntax, so escapes, line continuations and comments in the old
        // text are handled as Properties defines them.
        jiraAppProps.load(new StringReader(jiraAppPropertiesContent));
        return jiraAppProps;
    }

    // returns empty propertyList if none found.  Will not return null.
    private Properties readJpmXmlFile(final String installDir) throws FileNotFoundException, DocumentException
    {
        final Properties xmlProperties = new Properties();

        final String jpmFileLocation = installDir + RELATIVE_PATH + JPM_FILENAME;
        final File jpmFile = new File(jpmFileLocation);

        if (!jpmFile.exists())
        {
            return xmlProperties;
        }

        InputStream xmlStream = new FileInputStream(jpmFile);

        try {
            final SAXReader reader = new SAXReader();
            final Document doc = reader.read(xmlStream);
            final Element root = doc.getRootElement();

            // Each child of the properties element is read as one entry whose key and
            // default-value children supply the pair. elementText returns null when either child
            // is missing.
            for (final Iterator<Element> properties = root.element("properties").elementIterator(); properties.hasNext();)
            {
                final Element property = properties.next();
                final String key = property.elementText("key");
                final String defaultValue = property.elementText("default-value");
                
                // Entries without a key are skipped, and so are keys with no default-value, which
                // Properties cannot hold; isModified counts those as modified.
                if (key != null && defaultValue != null)
                {
                    xmlProperties.put(key, defaultValue);
                }
            }
        }
        finally
        {
            IOUtils.closeQuietly(xmlStream);
        }

        return xmlProperties;
    }
    
    /**
     * A key counts as modified when it has no default or when its trimmed value differs from the
     * trimmed default. For example, a default of "100" against " 100 " is unchanged, while against
     * "200" it is modified. A key absent from jpm.xml always counts as modified and is carried
     * into the overlay.
     */
    public boolean isModified(String key, String value) {
        String defaultValue = (String) defaultProperties.get(key);

        return defaultValue == null || !value.trim().equals(defaultValue.trim());
    }

    private void writeOverlayFile(Properties overlayProps) throws IOException
    {
        // The overlay replaces any existing file of that name in the home directory.
        final File homeDirConfigFile = new File(jiraHome, JIRACONFIG_FILENAME);
        // The stream is closed even if store throws; a close failure is only logged.
        final FileOutputStream fileOutputStream = new FileOutputStream(homeDirConfigFile);
        try
        {
            overlayProps.store(fileOutputStream, "Custom properties to replace defaults values that control the behaviour of JIRA");
        }
        finally
        {
            try
            {
                fileOutputStream.close();
            }
            catch (Exception e)
            {
                Util.logError(null, "Error closing OutputStream for file: " + JIRACONFIG_FILENAME);
            }
        }
    }
}
