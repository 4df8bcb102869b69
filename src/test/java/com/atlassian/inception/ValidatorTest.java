/*
 * Tests that each validator recognises an installation directory and a home directory only once
 * the expected marker files exist.
 */
package com.atlassian.inception;

import static com.atlassian.inception.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatorTest
{
    @TempDir
    Path dir;

    @Test
    void jiraValidatorRecognisesInstallationAndHomeByMarkerFiles() throws Exception
    {
        JiraValidator validator = new JiraValidator(dir.toFile());
        assertFalse(validator.isExistingInstallationDirectory());
        assertFalse(validator.isExistingHomeDirectory(dir.toString()));

        // The web app's properties file marks the installation and log/atlassian-jira.log marks
        // the home, and both checks here use the same directory.
        write(dir.resolve("atlassian-jira/WEB-INF/classes/jira-application.properties"), "jira.home=/home\n");
        write(dir.resolve("log/atlassian-jira.log"), "");
        assertTrue(validator.isExistingInstallationDirectory());
        assertTrue(validator.isExistingHomeDirectory(dir.toString()));
    }

    @Test
    void stashValidatorRecognisesInstallationAndHomeByMarkerFiles() throws Exception
    {
        StashValidator validator = new StashValidator(dir.toFile());
        // A directory named .version does not satisfy the home check; it passes only once
        // home/.version exists as a file.
        Files.createDirectories(dir.resolve(".version"));
        assertFalse(validator.isExistingInstallationDirectory());
        assertFalse(validator.isExistingHomeDirectory(dir.toString()));

        write(dir.resolve("atlassian-stash/WEB-INF/classes/stash-context.xml"), "<beans/>");
        Path home = dir.resolve("home");
        write(home.resolve(".version"), "2.0");
        assertTrue(validator.isExistingInstallationDirectory());
        assertTrue(validator.isExistingHomeDirectory(home.toString()));
    }
}
