/* Stand-in for the grid test runner host (not served): a page the wiki client could not store. */
package com.mileren.tgrid.tools.wiki;

public class WikiConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WikiConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
