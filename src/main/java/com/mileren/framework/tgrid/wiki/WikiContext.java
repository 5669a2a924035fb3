package com.mileren.framework.tgrid.wiki;

/**
 * Where a generated wiki report goes: the wiki space, the report page name (parent of the
 * report's pages) and the build version used to make page names unique.
 */
public class WikiContext
{
    /**
     * All fields start null, and the setters check nothing.
     */
    private String buildVersion;
    private String reportPageName;
    private String wikiSpaceName;

    public String getBuildVersion()
    {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion)
    {
        this.buildVersion = buildVersion;
    }

    public String getReportPageName()
    {
        return reportPageName;
    }

    public void setReportPageName(String reportPageName)
    {
        this.reportPageName = reportPageName;
    }

    public String getWikiSpaceName()
    {
        return wikiSpaceName;
    }

    public void setWikiSpaceName(String wikiSpaceName)
    {
        this.wikiSpaceName = wikiSpaceName;
    }
}
