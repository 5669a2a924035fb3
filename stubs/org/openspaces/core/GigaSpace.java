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

    public IJSpace getSpace()
    {
        return space;
    }

    /**
     * @return the transaction manager given to the configurer, or null
     */
    public PlatformTransactionManager getTransactionManager()
    {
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
    public <T> T read(T template)
    {
        return read(template, 0);
    }

    /**
     * @param timeout how long to wait for a matching entry, in milliseconds
     */
    @SuppressWarnings("unchecked")
    public <T> T read(T template, long timeout)
    {
        try
        {
            return (T) space.read(template, null, timeout);
        }
        catch (Exception e)
        {
            throw failure("read", e);
        }
    }

    public <T> T take(T template)
    {
        return take(template, 0);
    }

    @SuppressWarnings("unchecked")
    public <T> T take(T template, long timeout)
    {
        try
        {
            return (T) space.take(template, null, timeout);
        }
        catch (Exception e)
        {
            throw failure("take", e);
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

    public void clear(Object template)
    {
        try
        {
            space.clear(template, null);
        }
        catch (Exception e)
        {
            throw failure("clear", e);
        }
    }

    private DataAccessResourceFailureException failure(String operation, Exception e)
    {
        if (e instanceof InterruptedException)
            Thread.currentThread().interrupt();
        return new DataAccessResourceFailureException("Failed to " + operation + " on " + space, e);
    }

    @Override
    public String toString()
    {
        return "GigaSpace over " + space;
    }
}
