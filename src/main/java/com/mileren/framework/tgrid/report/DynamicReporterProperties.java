package com.mileren.framework.tgrid.report;

import java.util.Properties;

/**
 * Reads the settings of the on-demand reporter (dynamicreporter.properties). It uses the same
 * property keys as the wiki reporter: wiki-server-url, wiki-username, wiki-password and
 * wiki-space.
 */
public class DynamicReporterProperties extends WikiReporterProperties
{
    public DynamicReporterProperties(Properties props)
    {
        // No keys of its own; only the file the properties come from differs.
        super(props);
    }
}
