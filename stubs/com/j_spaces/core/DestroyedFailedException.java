/* Stand-in for the space (data grid) host (not served): a failure to destroy a space. */
package com.j_spaces.core;

public class DestroyedFailedException extends Exception
{
    private static final long serialVersionUID = 1L;
}
