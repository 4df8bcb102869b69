/*
 * Tests that customised settings in jira-application.properties move into jira-config.properties
 * in the home directory, and that the application file is left holding only the home setting, with
 * jpm.xml supplying the defaults each value is compared against.
 */
package com.atlassian.inception;

import static com.atlassian.inception.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JiraMigrationHelperTest
{
    @TempDir
    Path dir;

    /**
     * Properties extends Hashtable, so a loaded file compares equal to a Map.of that holds the
     * same entries.
     */
    private static Properties load(Path file) throws Exception
    {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file.toFile()))
        {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void movesCustomisedPropertiesIntoHomeAndResetsApplicationProperties() throws Exception
    {
        Path home = Files.createDirectories(dir.resolve("home"));
        // \s keeps a trailing space after jira.same's value, and Properties.load strips only
        // leading whitespace, so the value read is not exactly its default 10; the expected result
        // shows that the helper still treats it as unchanged.
        Path appProperties = write(dir.resolve("atlassian-jira/WEB-INF/classes/jira-application.properties"), """
                jira.home=%s
                jira.changed=20
                jira.same=  10\s
                jira.nodefault=kept
                custom.key=custom
                """.formatted(home));
        write(dir.resolve("atlassian-jira/WEB-INF/classes/jpm.xml"), """
                <jpm><properties>
                  <property><key>jira.changed</key><default-value>10</default-value></property>
                  <property><key>jira.same</key><default-value>10</default-value></property>
                  <property><key>jira.nodefault</key></property>
                  <property><key>jira.home</key><default-value></default-value></property>
                </properties></jpm>""");

        JiraMigrationHelper helper = new JiraMigrationHelper(dir.toString(), Files.readString(appProperties));
        helper.createJiraConfigOverlay();
        helper.clearJiraApplicationProperties(dir.toString());

        // jira.changed differs from its default, jira.nodefault has no default, and custom.key is
        // absent from jpm.xml, so all three move; jira.same matches its default and jira.home
        // stays behind.
        assertEquals(Map.of("jira.changed", "20", "jira.nodefault", "kept", "custom.key", "custom"),
                load(home.resolve("jira-config.properties")));
        assertEquals(Map.of("jira.home", home.toString()), load(appProperties));
    }
}
