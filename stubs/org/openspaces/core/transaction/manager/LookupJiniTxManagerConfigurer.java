/* Stand-in for the space platform's looked-up Jini transaction manager configurer (not served). */
package org.openspaces.core.transaction.manager;

import com.sun.jini.reggie.LocalRegistry;

import java.util.Arrays;

import net.jini.core.transaction.server.TransactionManager;

import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Builds a Spring transaction manager over the Jini transaction manager found by lookup group.
 */
public class LookupJiniTxManagerConfigurer
{
    private int _defaultTimeout = -1;
    private String[] _lookupGroups;
    private long _lookupTimeout = 5000;
    private JiniPlatformTransactionManager _transactionManager;

    /**
     * @param defaultTimeout the transaction timeout in seconds when none is asked for
     */
    public LookupJiniTxManagerConfigurer defaultTimeout(int defaultTimeout)
    {
        _defaultTimeout = defaultTimeout;
        return this;
    }

    /**
     * @param lookupGroups the groups to search; null searches all groups
     */
    public LookupJiniTxManagerConfigurer lookupGroups(String... lookupGroups)
    {
        _lookupGroups = lookupGroups;
        return this;
    }

    /**
     * @param lookupTimeout how long to wait for the transaction manager, in milliseconds
     */
    public LookupJiniTxManagerConfigurer lookupTimeout(long lookupTimeout)
    {
        _lookupTimeout = lookupTimeout;
        return this;
    }

    /**
     * @return the transaction manager, looked up on the first call
     */
    public PlatformTransactionManager transactionManager()
    {
        if (_transactionManager == null)
        {
            final TransactionManager found;
            try
            {
                found = (TransactionManager) LocalRegistry.lookup(TransactionManager.class, _lookupGroups, _lookupTimeout);
            }
            catch (InterruptedException e)
            {
                throw new CannotCreateTransactionException("Interrupted while looking up a Jini transaction manager", e);
            }
            if (found == null)
            {
                throw new CannotCreateTransactionException("No Jini transaction manager found in groups "
                    + Arrays.toString(_lookupGroups));
            }
            _transactionManager = new JiniPlatformTransactionManager(found);
            _transactionManager.setDefaultTimeout(_defaultTimeout);
        }
        return _transactionManager;
    }
}
