/*
 * Migrates database settings from an older installation into a standalone dbconfig.xml in the home
 * directory. loadDbConfig reads the DataSource Resource's connection attributes from server.xml
 * and the datasource and delegator details from entityengine.xml, and gathers them into a
 * DbConfigBean. saveDbConfig then hands that bean to writeTo, which builds the XML tree and
 * streams it through getWriter. Both input files are found relative to the install directory. The
 * output goes to the home directory, which the constructor resolves once. An existing dbconfig.xml
 * is never overwritten through saveDbConfig.
 */
package com.atlassian.inception;

import com.install4j.api.Util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.XMLReader;

/**
 * A class to encapsulate the reading and writing logic for dealing with 
 * dbconfig.xml, extracted from server.xml and entityengine.xml on 
 * old installations.
 */
public class JiraDbConfigMigrator
{
    /**
     * Holder for every setting loaded from the two source files, kept in final fields. All values
     * stay as raw strings, numeric ones such as the pool size included, and any attribute missing
     * from its source is null. The fields are package-private so writeTo can read them directly.
     */
    public class DbConfigBean
    {
        final String datasourceName;
        final String delegatorName;
        final String databaseType;
        final String schemaName;

        final String jdbcUrl;
        final String jdbcDriverClass;
        final String dbUsername;
        final String dbPassword;
        /**
         * Taken from the Resource's maxActive attribute and written out as pool-size.
         */
        final String dbPoolSize;
        final String validationQuery;
        /**
         * Filled from minEvictableIdleTimeMillis in server.xml and written as
         * min-evictable-idle-time-millis.
         */
        final String minEvictableTimeMillis;
        final String timeBetweenEvictionRunsMillis;
        final String connectionProperties;

        public DbConfigBean(String datasourceName, String delegatorName, String databaseType, String schemaName, String jdbcUrl, String jdbcDriverClass, String dbUsername, String dbPassword, String dbPoolSize, String validationQuery, String minEvictableTimeMillis, String timeBetweenEvictionRunsMillis, String connectionProperties)
        {
            this.datasourceName = datasourceName;
            this.delegatorName = delegatorName;
            this.databaseType = databaseType;
            this.schemaName = schemaName;
            this.jdbcUrl = jdbcUrl;
            this.jdbcDriverClass = jdbcDriverClass;
            this.dbUsername = dbUsername;
            this.dbPassword = dbPassword;
            this.dbPoolSize = dbPoolSize;
            this.validationQuery = validationQuery;
            this.minEvictableTimeMillis = minEvictableTimeMillis;
            this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
            this.connectionProperties = connectionProperties;
        }

        public String getDatabaseType()
        {
            return databaseType;
        }
    }

    private static final String CONFIG_ROOT = "jira-database-config";
    public static final String FILENAME_DBCONFIG = "dbconfig.xml";
    private final String installDir;
    /**
     * Resolved once at construction. The existence check, the hsql database folder and the output
     * file all use it.
     */
    private File homeDir;

    public JiraDbConfigMigrator(final String installDir)
    {
        this.installDir = installDir;
        this.homeDir = new JiraUpgradeHelper(installDir).getHomeDir();
    }

    /**
     * Both server.xml and entityengine.xml must exist and parse. A read or parse failure surfaces
     * as a RuntimeException naming the file, not as the declared IOException.
     */
    public DbConfigBean loadDbConfig() throws IOException
    {
        // Walks server.xml down Service/Engine/Host/Context to the DataSource Resource. Missing
        // levels, or a Context with no matching Resource, throw IllegalStateException.
        Element childNode = getDatabaseResourceNode(parseDocument(getServerXmlFile()));
        if (childNode == null)
        {
            throw new IllegalStateException("Expected to find a <Resource> of type javax.sql.DataSource in <Context> but could not find one. ");
        }
        // dom4j returns null for each attribute missing from the Resource. The optional ones are
        // later dropped by addNonEmptyTextElement.
        String jdbcDriverClass = childNode.attributeValue("driverClassName");
        String jdbcUrl = childNode.attributeValue("url");
        String dbUsername = childNode.attributeValue("username");
        String dbPassword = childNode.attributeValue("password");
        String dbPoolSize = childNode.attributeValue("maxActive");
        String validationQuery = childNode.attributeValue("validationQuery");
        String minEvictableIdleTimeMillis = childNode.attributeValue("minEvictableIdleTimeMillis");
        String timeBetweenEvictionRunsMillis = childNode.attributeValue("timeBetweenEvictionRunsMillis");
        String connectionProperties = childNode.attributeValue("connectionProperties");

        // The same parsed root feeds all four entity-engine lookups below, so the file is read
        // only once.
        Element entityEngine = parseDocument(getEntityEngineXmlFile());
        String databaseType = getDatabaseType(entityEngine);

        // For the hsql type the URL still holds the old server's home placeholder. For example,
        // jdbc:hsqldb:${catalina.home}/database/x with home /srv/home becomes
        // jdbc:hsqldb:/srv/home/database/x. The database folder is then created under the home
        // directory, and mkdir's result is not checked, so an existing folder is fine.
        if ("hsql".equals(databaseType))
        {
            jdbcUrl = jdbcUrl.replace("${catalina.home}", homeDir.getAbsolutePath());
            new File(homeDir, "database").mkdir();
        }

        return new DbConfigBean(
                getDatasourceName(entityEngine),
                getDelegatorName(entityEngine),
                databaseType,
                getSchemaName(entityEngine),
                jdbcUrl,
                jdbcDriverClass,
                dbUsername,
                dbPassword,
                dbPoolSize, validationQuery, minEvictableIdleTimeMillis, timeBetweenEvictionRunsMillis, connectionProperties);
    }

    /**
     * Returns true both when a dbconfig.xml already exists and when one was written, and false
     * only for a null bean. The existence check runs first, so an existing file wins even when
     * dbConfig is null. In that case the user gets an install4j message and the file is left in
     * place.
     */
    public boolean saveDbConfig(DbConfigBean dbConfig) throws IOException
    {
        if (new File(homeDir, FILENAME_DBCONFIG).exists())
        {
            Util.showMessage("Found '" + FILENAME_DBCONFIG + "' file in the home directory. Migration of the database configuration will not be performed.");
            return true;
        }

        if (dbConfig == null)
        {
            return false;
        }
        else
        {
            writeTo(dbConfig);
            return true;
        }
    }

    /**
     * This lookup and the three below each read one attribute of the first datasource or delegator
     * child of the entity-engine root; a missing attribute yields null.
     */
    private String getSchemaName(final Element entityEngine)
            throws IOException
    {
        Element dataSourceNode = entityEngine.element("datasource");
        return dataSourceNode.attributeValue("schema-name");
    }

    private String getDelegatorName(final Element entityEngine)
            throws IOException
    {
        Element delegatorNode = entityEngine.element("delegator");
        return delegatorNode.attributeValue("name");
    }

    private String getDatasourceName(final Element entityEngine)
            throws IOException
    {
        Element dataSourceNode = entityEngine.element("datasource");
        return dataSourceNode.attributeValue("name");
    }

    /**
     * The field-type-name value is the database type; loadDbConfig treats only the value hsql
     * specially.
     */
    private String getDatabaseType(final Element entityEngine)
            throws IOException
    {
        Element dataSourceNode = entityEngine.element("datasource");
        return dataSourceNode.attributeValue("field-type-name");
    }

    /**
     * Descends one level at a time through the first Service, Engine, Host and Context. Only the
     * last step can return null; each earlier step throws when its element is absent.
     */
    private Element getDatabaseResourceNode(final Element element)
    {
        Element childNode = getOnlyChildNode(element, "Service");
        childNode = getOnlyChildNode(childNode, "Engine");
        childNode = getOnlyChildNode(childNode, "Host");
        childNode = getOnlyChildNode(childNode, "Context");
        return getChildNodeWithAttribute(childNode, "Resource", "type", "javax.sql.DataSource");
    }

    private Element getChildNodeWithAttribute(final Element parentNode,
                                              final String tagName,
                                              final String attributeName,
                                              final String attributeValue)
    {
        // Find all the child elements of type ``tagName`` and check their ``attributeName``
        // attribute value.  If this equals ``attributeValue`` then return that element.
        // Otherwise return null
        List<Element> resources = parentNode.elements(tagName);
        // The first matching Resource wins. Calling equals on the expected value means a Resource
        // lacking the attribute is simply skipped.
        for (Element resource : resources)
        {
            String value = resource.attributeValue(attributeName);
            if (attributeValue.equals(value))
            {
                return resource;
            }
        }
        return null;
    }

    // Pull the named child element from the passed in dom4j element.  If it isn't found
    // then throw an exception.  Otherwise return it and keep parsing.
    private Element getOnlyChildNode(final Element parentNode, final String tagName)
    {
        // dom4j's element(name) returns the first child with that name, so when there are several
        // siblings the first is used without complaint.
        Element element = parentNode.element(tagName);
        if (element == null)
        {
            throw new IllegalStateException("Expected to find a child <" + tagName
                    + "> in <" + parentNode.getName() + "> but could not find one. ");
        }
        return element;
    }

    /**
     * Parses with a SAX parser set not to load external DTDs and not to expand external general or
     * parameter entities, so parsing fetches nothing the file references. Any failure, a missing
     * file included, becomes a RuntimeException carrying the absolute path. The reader is closed
     * quietly in every case.
     */
    private Element parseDocument(final File file)
    {
        Reader fileReader = null;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXReader xmlReader = new SAXReader(reader);
            fileReader = new FileReader(file);
            final Document root = xmlReader.read(fileReader);
            // Only the root element is returned; callers navigate from there.
            return root.getRootElement();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error parsing '" + file.getAbsolutePath() + "'", e);
        }
        finally
        {
            IOUtils.closeQuietly(fileReader);
        }
    }

    /**
     * Builds the root element with name, delegator-name, database-type and an optional
     * schema-name, then a jdbc-datasource block. Within that block url, driver-class, username and
     * password are always added, while the five tuning values appear only when non-empty. This
     * method is package-private, like getWriter, so same-package code can call it directly or
     * redirect the output by overriding getWriter.
     */
    void writeTo(final DbConfigBean dbConfig)
    {
        final Document document = DocumentHelper.createDocument();
        Element rootElement = document.addElement(CONFIG_ROOT);
        rootElement.addElement("name").setText(dbConfig.datasourceName);
        rootElement.addElement("delegator-name").setText(dbConfig.delegatorName);
        rootElement.addElement("database-type").setText(dbConfig.databaseType);
        addNonEmptyTextElement(rootElement, "schema-name", dbConfig.schemaName);
        final Element jdbc = rootElement.addElement("jdbc-datasource");
        jdbc.addElement("url").setText(dbConfig.jdbcUrl);
        jdbc.addElement("driver-class").setText(dbConfig.jdbcDriverClass);
        jdbc.addElement("username").setText(dbConfig.dbUsername);
        jdbc.addElement("password").setText(dbConfig.dbPassword);
        addNonEmptyTextElement(jdbc, "pool-size", dbConfig.dbPoolSize);
        addNonEmptyTextElement(jdbc, "validation-query", dbConfig.validationQuery);
        addNonEmptyTextElement(jdbc, "min-evictable-idle-time-millis", dbConfig.minEvictableTimeMillis);
        addNonEmptyTextElement(jdbc, "time-between-eviction-runs-millis", dbConfig.timeBetweenEvictionRunsMillis);
        addNonEmptyTextElement(jdbc, "connection-properties", dbConfig.connectionProperties);
        Writer writer = null;
        try
        {
            writer = getWriter();
            // The pretty-print format indents the nested elements, one per line.
            final XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
            xmlWriter.write(document);
        }
        catch (final IOException ioe)
        {
            // Opening or writing failures are rethrown unchecked, so saveDbConfig never reports
            // them through its declared IOException.
            throw new RuntimeException("Error writing database configuration file.", ioe);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Skips both null and the empty string. For example, a server.xml Resource without maxActive
     * produces no pool-size element at all.
     */
    private void addNonEmptyTextElement(final Element parent, final String name, final String value)
    {
        if (value != null && !value.isEmpty())
        {

            parent.addElement(name).setText(value);
        }
    }

    /**
     * Opens dbconfig.xml in the home directory, creating it or truncating an existing one. Only
     * saveDbConfig checks beforehand whether the file is already there.
     */
    Writer getWriter() throws IOException
    {
        final File configFile = new File(homeDir, FILENAME_DBCONFIG);
        return new FileWriter(configFile);
    }

    private File getServerXmlFile()
    {
        // The leading slash in the child path still resolves beneath installDir, because File
        // joins the parent and child paths.
        return new File(installDir, "/conf/server.xml");
    }

    private File getEntityEngineXmlFile()
    {
        return new File(installDir, "/atlassian-jira/WEB-INF/classes/entityengine.xml");
    }

}
