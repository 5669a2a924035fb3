/* Stand-in for the space (data grid) host (not served): a space or service that cannot be found. */
package com.j_spaces.core.client;

public class FinderException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FinderException(String message)
    {
        super(message);
    }

    public FinderException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
