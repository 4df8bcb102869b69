/*
 * Tests the move of a made installation's database settings from server.xml and entityengine.xml
 * into dbconfig.xml in its home directory. Each test calls install to write the three files with a
 * chosen database type and JDBC URL, then drives loadDbConfig and saveDbConfig. The tests check
 * the mapping element by element, check that an existing dbconfig.xml is left unchanged, and check
 * how an HSQL URL is rewritten.
 */
package com.atlassian.inception;

import static com.atlassian.inception.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JiraDbConfigMigratorTest
{
    @TempDir
    Path dir;

    private Path home;

    /**
     * This also sets the home field, so tests may use home only after calling it. Home is created
     * here so that the migrator has a directory to write into. The first %s takes url and the
     * second takes databaseType, and the Resource carries the pool and validation attributes that
     * the mapping test checks.
     */
    private JiraDbConfigMigrator install(String databaseType, String url) throws Exception
    {
        home = Files.createDirectories(dir.resolve("home"));
        write(dir.resolve("atlassian-jira/WEB-INF/classes/jira-application.properties"), "jira.home=" + home + "\n");
        write(dir.resolve("conf/server.xml"), """
                <Server port="8005"><Service name="Catalina"><Engine name="Catalina" defaultHost="localhost">
                  <Host name="localhost" appBase="webapps"><Context path="" docBase="${catalina.home}/atlassian-jira">
                    <Resource name="UserTransaction" type="javax.transaction.UserTransaction"/>
                    <Resource name="jdbc/JiraDS" auth="Container" type="javax.sql.DataSource"
                        driverClassName="org.postgresql.Driver" url="%s" username="jira" password="secret"
                        maxActive="20" validationQuery="select 1"/>
                  </Context></Host>
                </Engine></Service></Server>""".formatted(url));
        write(dir.resolve("atlassian-jira/WEB-INF/classes/entityengine.xml"), """
                <entityengine-config>
                  <delegator name="default"/>
                  <datasource name="defaultDS" field-type-name="%s" schema-name="public"/>
                </entityengine-config>""".formatted(databaseType));
        return new JiraDbConfigMigrator(dir.toString());
    }

    @Test
    void movesDatabaseSettingsIntoDbConfigInHome() throws Exception
    {
        JiraDbConfigMigrator migrator = install("postgres72", "jdbc:postgresql://localhost:5432/jira");
        assertTrue(migrator.saveDbConfig(migrator.loadDbConfig()));

        // Name, delegator and schema come from entityengine.xml. Driver, credentials, URL,
        // maxActive (as pool-size) and validationQuery come from the jdbc/JiraDS Resource, so for
        // example maxActive="20" becomes pool-size 20.
        Element config = DocumentHelper.parseText(Files.readString(home.resolve("dbconfig.xml"))).getRootElement();
        assertEquals("defaultDS", config.elementText("name"));
        assertEquals("default", config.elementText("delegator-name"));
        assertEquals("postgres72", config.elementText("database-type"));
        assertEquals("public", config.elementText("schema-name"));
        Element jdbc = config.element("jdbc-datasource");
        assertEquals("jdbc:postgresql://localhost:5432/jira", jdbc.elementText("url"));
        assertEquals("org.postgresql.Driver", jdbc.elementText("driver-class"));
        assertEquals("jira", jdbc.elementText("username"));
        assertEquals("secret", jdbc.elementText("password"));
        assertEquals("20", jdbc.elementText("pool-size"));
        assertEquals("select 1", jdbc.elementText("validation-query"));
        // The Resource sets no extra connection attributes, so no connection-properties element is
        // expected.
        assertNull(jdbc.element("connection-properties"));
    }

    @Test
    void existingDbConfigIsLeftAlone() throws Exception
    {
        JiraDbConfigMigrator migrator = install("postgres72", "jdbc:postgresql://localhost:5432/jira");
        // Written after install, so saveDbConfig finds a config already in home.
        write(home.resolve("dbconfig.xml"), "<jira-database-config/>");
        // saveDbConfig still reports success even though it writes nothing.
        assertTrue(migrator.saveDbConfig(migrator.loadDbConfig()));
        assertEquals("<jira-database-config/>", Files.readString(home.resolve("dbconfig.xml")));
    }

    @Test
    void hsqlUrlPointsAtHome() throws Exception
    {
        JiraDbConfigMigrator migrator = install("hsql", "jdbc:hsqldb:${catalina.home}/database/jiradb");
        // ${catalina.home} in an HSQL URL is replaced by the home path, so
        // jdbc:hsqldb:${catalina.home}/database/jiradb becomes jdbc:hsqldb:<home>/database/jiradb.
        // Loading alone also creates home/database.
        assertEquals("jdbc:hsqldb:" + home + "/database/jiradb", migrator.loadDbConfig().jdbcUrl);
        assertTrue(Files.isDirectory(home.resolve("database")));
    }
}
