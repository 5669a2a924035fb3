package com.mileren.framework.tgrid.wiki;

/**
 * Size rules for wiki content, by its length in characters: small content is embedded in the
 * page itself, larger content goes to a page of its own that is included, and content larger
 * still goes to a page of its own that is only linked, so the main page stays quick to render.
 */
public class WikiPageSplit
{
    /**
     * Content up to this length is embedded in the page.
     */
    private static final int MAX_EMBEDDED_LENGTH = 20000;

    /**
     * Content up to this length is included from its own page; longer content is linked.
     */
    private static final int MAX_INCLUDED_LENGTH = 200000;

    private WikiPageSplit()
    {
    }

    /**
     * The bound is inclusive: 20000 characters are embedded, 20001 are not.
     */
    public static boolean shouldEmbedContent(int length)
    {
        return length <= MAX_EMBEDDED_LENGTH;
    }

    /**
     * This is also true for every length that embeds, so check shouldEmbedContent first. From
     * 200001 characters on, content is linked.
     */
    public static boolean shouldIncludeContent(int length)
    {
        return length <= MAX_INCLUDED_LENGTH;
    }
}
