package com.mileren.framework.tgrid.report;

import java.util.Properties;

/**
 * Reads the reporter settings from the properties that init passes in.
 */
public class XmlReporterProperties {
    private static final String WEBSERVER_URL_PROP = "webserver-url";

    private final Properties props;

    public XmlReporterProperties(Properties props) {
        this.props = props;
    }

    /**
     * Return the web server URL
     *
     * @return The webserver-url property, or null if not set
     */
    String getWebserverUrl() {
        // Returns null when unset, and then the links contain "null/build_...".
        return this.props.getProperty(WEBSERVER_URL_PROP);
    }
}
