/* Stand-in for the grid test runner host (not served): a wiki client that publishes pages as files. */
package com.mileren.tgrid.tools.wiki;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * The wiki server cannot be had, so this client works on a <code>file:</code> server URL: the
 * folder it names is the wiki. An uploaded page is kept as markup in
 * <code>&lt;folder&gt;/pages/&lt;space&gt;/&lt;title&gt;.wiki</code> and published as plain HTML
 * at <code>&lt;folder&gt;/display/&lt;space&gt;/&lt;title&gt;</code>, the place its URL
 * <code>&lt;server url&gt;/display/&lt;space&gt;/&lt;title&gt;</code> points at. The HTML holds,
 * after a <code>&lt;!-- wiki content --&gt;</code> marker, the page's table rows (
 * <code>||head||head||</code> and <code>|cell|cell|</code>) as <code>&lt;tr&gt;</code> rows, its
 * other lines as paragraphs and its links (<code>[text|url]</code>, <code>[text|SPACE:Title]</code>)
 * as <code>&lt;a href&gt;</code> links; macros stay as text.
 */
public class WikiClient
{
    static final String CONTENT_MARKER = "<!-- wiki content -->";

    private final String serverUrl;
    private final File wikiDir;

    private WikiClient(String serverUrl, File wikiDir)
    {
        this.serverUrl = serverUrl;
        this.wikiDir = wikiDir;
    }

    /**
     * Opens the wiki at <code>serverUrl</code>, which must be a <code>file:</code> URL; a
     * relative one (<code>file:wiki</code>) names a folder of the runner's root folder and is
     * served under the absolute URL of that folder. The folder is created when missing. The
     * credentials are not checked.
     */
    public static WikiClient login(String serverUrl, String username, String password)
    {
        String url = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        URI uri = URI.create(url);
        File wikiDir = uri.isOpaque() ? new File(TGridHelper.getTGridRootDir(), uri.getSchemeSpecificPart()) : new File(uri);
        wikiDir.mkdirs();
        if (uri.isOpaque())
            url = wikiDir.getAbsoluteFile().toURI().toString().replaceAll("/$", "");
        return new WikiClient(url, wikiDir);
    }

    /**
     * @return the server URL, without a trailing slash
     */
    public String getServerAdString()
    {
        return serverUrl;
    }

    /**
     * Stores the page, replacing an earlier page of the same space and title.
     */
    public void uploadPage(WikiPage page) throws WikiConnectionException
    {
        try
        {
            TGridHelper.toFile(page.getContext(),
                    wikiDir + "/pages/" + page.getWikiSpace() + "/" + page.getTitlePage() + ".wiki", false);
            TGridHelper.toFile(toHtml(page), wikiDir + "/display/" + page.getWikiSpace() + "/" + page.getTitlePage(), false);
        }
        catch (IOException e)
        {
            throw new WikiConnectionException("Failed to upload page: " + page, e);
        }
    }

    static String toHtml(WikiPage page)
    {
        StringBuilder html = new StringBuilder();
        html.append("<html>\n<head><title>").append(TGridHelper.escapeXml(page.getTitlePage()))
                .append("</title></head>\n<body>\n");
        html.append("<p>").append(TGridHelper.escapeXml(page.getWikiSpace()));
        if (page.getParentPage() != null)
            html.append(" / ").append(TGridHelper.escapeXml(page.getParentPage()));
        html.append(" / ").append(TGridHelper.escapeXml(page.getTitlePage())).append("</p>\n");
        html.append(CONTENT_MARKER).append('\n');

        boolean inTable = false;
        for (String line : page.getContext().split("\r?\n"))
        {
            String trimmed = line.trim();
            if (trimmed.startsWith("|"))
            {
                if (!inTable)
                {
                    html.append("<table class=\"wikiTable\" ><tbody>\n");
                    inTable = true;
                }
                appendRow(html, trimmed, page.getWikiSpace());
                continue;
            }
            if (inTable)
            {
                html.append("</tbody></table>\n");
                inTable = false;
            }
            if (trimmed.length() > 0)
                html.append("<p>").append(renderText(trimmed, page.getWikiSpace())).append("</p>\n");
        }
        if (inTable)
            html.append("</tbody></table>\n");
        html.append("</body>\n</html>\n");
        return html.toString();
    }

    /**
     * A cell starts after "|" (a data cell) or "||" (a header cell) and runs to the next bar that
     * is not inside a link or a macro.
     */
    private static void appendRow(StringBuilder html, String row, String wikiSpace)
    {
        html.append("<tr>");
        int pos = 0;
        while (pos < row.length() && row.charAt(pos) == '|')
        {
            boolean header = pos + 1 < row.length() && row.charAt(pos + 1) == '|';
            int start = pos + (header ? 2 : 1);
            int end = start;
            int depth = 0;
            while (end < row.length() && (depth > 0 || row.charAt(end) != '|'))
            {
                char c = row.charAt(end);
                if (c == '[' || c == '{')
                    depth++;
                else if ((c == ']' || c == '}') && depth > 0)
                    depth--;
                end++;
            }
            String cell = row.substring(start, end).trim();
            if (end < row.length() || cell.length() > 0)
            {
                String tag = header ? "th" : "td";
                html.append('<').append(tag).append('>').append(renderText(cell, wikiSpace))
                        .append("</").append(tag).append('>');
            }
            pos = end;
        }
        html.append("</tr>\n");
    }

    /**
     * Escapes the text and turns its links into anchors.
     */
    private static String renderText(String text, String wikiSpace)
    {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < text.length())
        {
            int open = text.indexOf('[', pos);
            int close = open == -1 ? -1 : text.indexOf(']', open);
            if (open == -1 || close == -1)
            {
                sb.append(TGridHelper.escapeXml(text.substring(pos)));
                break;
            }
            sb.append(TGridHelper.escapeXml(text.substring(pos, open)));
            String link = text.substring(open + 1, close);
            int bar = link.indexOf('|');
            String label = (bar == -1 ? link : link.substring(0, bar)).trim();
            String target = (bar == -1 ? link : link.substring(bar + 1)).trim();
            sb.append("<a href=\"").append(TGridHelper.escapeXml(toHref(target, wikiSpace))).append("\">")
                    .append(TGridHelper.escapeXml(label)).append("</a>");
            pos = close + 1;
        }
        return sb.toString();
    }

    /**
     * A URL stays as it is; "SPACE:Title" or "Title" (a page of this space) becomes
     * "/display/SPACE/Title".
     */
    private static String toHref(String target, String wikiSpace)
    {
        if (target.contains("://") || target.startsWith("/"))
            return target;
        int colon = target.indexOf(':');
        String space = colon == -1 ? wikiSpace : target.substring(0, colon);
        String title = colon == -1 ? target : target.substring(colon + 1);
        return "/display/" + space + "/" + title.replaceAll(" ", "%20");
    }
}
