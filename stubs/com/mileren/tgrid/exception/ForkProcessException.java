/* Stand-in for the grid test runner host (not served): failure of a forked process to start. */
package com.mileren.tgrid.exception;

/**
 * Thrown, or printed by the forked JVM to its output, when a forked process fails to start or to
 * hand back what was asked of it.
 */
public class ForkProcessException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ForkProcessException(String message)
    {
        super(message);
    }

    public ForkProcessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
