package com.mileren.framework.change.vc;

/**
 * A failure to read the logs of a version control repository.
 */
public class VCException extends Exception
{
    private static final long serialVersionUID = -3408829478462931052L;

    /**
     * With a cause, the message becomes the cause's toString().
     */
    public VCException(Throwable cause)
    {
        super(cause);
    }
}
