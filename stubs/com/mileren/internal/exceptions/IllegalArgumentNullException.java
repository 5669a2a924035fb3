/* Stand-in for the space (data grid) host (not served): a required argument or setting is missing. */
package com.mileren.internal.exceptions;

public class IllegalArgumentNullException extends IllegalArgumentException
{
    private static final long serialVersionUID = 1L;

    public IllegalArgumentNullException(String message)
    {
        super(message);
    }
}
