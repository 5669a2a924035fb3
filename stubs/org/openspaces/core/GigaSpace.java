/* Stand-in for the space (data grid) host (not served): the space API handed to tests. */
package org.openspaces.core;

import com.j_spaces.core.IJSpace;

import net.jini.core.lease.Lease;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Space operations over an {@link IJSpace}, failing with a DataAccessException instead of checked
 * exceptions. Operations are done at once, also while a transaction of the transaction manager
 * runs.
 */
public class GigaSpace
{
    private final IJSpace space;
    private final PlatformTransactionManager transactionManager;

    GigaSpace(IJSpace space, PlatformTransactionManager transactionManager)
    {
        this.space = space;
        this.transactionManager = transactionManager;
    }

    /**
     * @return the transaction manager given to the configurer, or null
     */
    public PlatformTransactionManager getTransactionManager()
    {
        // The manager is kept only for this getter; the OpenSpaces GigaSpace uses it to bind each
        // operation to the running transaction.
        return transactionManager;
    }

    public void write(Object entry)
    {
        try
        {
            space.write(entry, null, Lease.FOREVER);
        }
        catch (Exception e)
        {
            throw failure("write", e);
        }
    }

    /**
     * @return a matching entry, or null
     */
    @SuppressWarnings("unchecked")
    public <T> T read(T template)
    {
        try
        {
            return (T) space.read(template, null, 0);
        }
        catch (Exception e)
        {
            throw failure("read", e);
        }
    }

    public int count(Object template)
    {
        try
        {
            return space.count(template, null);
        }
        catch (Exception e)
        {
            throw failure("count", e);
        }
    }

    private DataAccessResourceFailureException failure(String operation, Exception e)
    {
        return new DataAccessResourceFailureException("Failed to " + operation + " on " + space, e);
    }
}
