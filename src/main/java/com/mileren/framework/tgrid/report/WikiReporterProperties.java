package com.mileren.framework.tgrid.report;

import java.util.Properties;

/**
 * Reads the wiki and mail settings of a reporter from its properties. Every getter returns null
 * when its property is not set.
 */
public class WikiReporterProperties
{
    /**
     * Package-private, so the subclass and this package share the same keys.
     */
    static final String WIKI_SERVER_URL_PROP = "wiki-server-url";
    static final String WIKI_USERNAME_PROP = "wiki-username";
    static final String WIKI_PASSWORD_PROP = "wiki-password";
    static final String WIKI_SPACE_PROP = "wiki-space";
    static final String MAIL_HOST_PROP = "mail-host";
    static final String MAIL_RECIPIENTS_PROP = "mail-recipients";
    static final String RESULTS_IN_MAIL_PROP = "results-in-mail";

    /**
     * Not copied; later changes to the given properties show through the getters.
     */
    private final Properties props;

    public WikiReporterProperties(Properties props)
    {
        this.props = props;
    }

    public String getWikiServerUrl()
    {
        return props.getProperty(WIKI_SERVER_URL_PROP);
    }

    /**
     * The user for the wiki server; the report mail is also sent as this user.
     */
    public String getUsername()
    {
        return props.getProperty(WIKI_USERNAME_PROP);
    }

    public String getPassword()
    {
        return props.getProperty(WIKI_PASSWORD_PROP);
    }

    /**
     * The wiki space the report pages are uploaded to.
     */
    public String getWikiSpace()
    {
        return props.getProperty(WIKI_SPACE_PROP);
    }

    public String getMailHost()
    {
        return props.getProperty(MAIL_HOST_PROP);
    }

    /**
     * Comma-separated mail addresses the report is sent to.
     */
    public String getRecipients()
    {
        return props.getProperty(MAIL_RECIPIENTS_PROP);
    }

    /**
     * The number of results shown in the report mail, as written in the properties.
     */
    public String getResultsInMail()
    {
        // Returned as text, not parsed; callers must handle a missing or non-numeric value.
        return props.getProperty(RESULTS_IN_MAIL_PROP);
    }
}
