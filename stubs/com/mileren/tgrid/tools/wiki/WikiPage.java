/* Stand-in for the grid test runner host (not served): a wiki page to upload. */
package com.mileren.tgrid.tools.wiki;

/**
 * A page in wiki markup: its wiki space, its parent page's title (null for a top page), its title
 * and its content.
 */
public class WikiPage
{
    private final String wikiSpace;
    private final String parentPage;
    private final String titlePage;
    private final String context;

    public WikiPage(String wikiSpace, String parentPage, String titlePage, String context)
    {
        this.wikiSpace = wikiSpace;
        this.parentPage = parentPage;
        this.titlePage = titlePage;
        this.context = context;
    }

    public String getWikiSpace()
    {
        return wikiSpace;
    }

    public String getParentPage()
    {
        return parentPage;
    }

    public String getTitlePage()
    {
        return titlePage;
    }

    /**
     * @return the page content, in wiki markup
     */
    public String getContext()
    {
        return context;
    }

    @Override
    public String toString()
    {
        return wikiSpace + ":" + titlePage + (parentPage != null ? " (under " + parentPage + ")" : "");
    }
}
