/*
 * Contract an upgrade step uses to inspect an existing installation: locating its home directory
 * and version, reading its ports and service setup, and reading or writing its startup settings.
 * StartupParameters is a Serializable marker with no methods. Each implementation defines its own
 * concrete type and, as JiraUpgradeHelper does, acts only on that type when it is passed back.
 */
package com.atlassian.inception;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface UpgradeHelper
{
    String UNKNOWN_VERSION = "UnknownVersion";

    boolean isPotentialInstallationDir() throws IOException;
    boolean isHomeDirDefined() throws IOException;
    String getExistingInstallationVersion();
    File getHomeDir();
    long getRmiPort() throws SAXException, IOException, ParserConfigurationException;
    Long getHttpPort() throws SAXException, IOException, ParserConfigurationException;
    StartupParameters getStartupParameters();
    void setStartupParameters(StartupParameters params) throws IOException;
    boolean isInstalledAsService(final String installDir) throws FileNotFoundException, IOException;
    String getInstallationId();
    String getUser();

    interface StartupParameters extends Serializable {}
}
