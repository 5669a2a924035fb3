/* Stand-in for the grid test runner host (not served): an exception that carries only its message. */
package com.mileren.tgrid.exception;

/**
 * An exception whose message already tells the whole story (for example a report of a test run
 * outside the JVM), so no Java stack trace is recorded for it.
 */
public class NonTraceableException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NonTraceableException(String message)
    {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace()
    {
        return this;
    }
}
