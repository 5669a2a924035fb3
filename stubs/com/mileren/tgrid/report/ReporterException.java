/* Stand-in for the grid test runner host (not served): a reporter that could not be created or run. */
package com.mileren.tgrid.report;

public class ReporterException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ReporterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
