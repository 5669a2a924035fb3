/* Stand-in for the space platform's embedded Jini transaction manager configurer (not served). */
package org.openspaces.core.transaction.manager;

import com.sun.jini.mahalo.LocalTxnManager;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Builds a Spring transaction manager over a Jini transaction manager of its own, in this JVM.
 */
public class DistributedJiniTxManagerConfigurer
{
    private int _defaultTimeout = -1;
    private JiniPlatformTransactionManager _transactionManager;

    /**
     * @param defaultTimeout the transaction timeout in seconds when none is asked for
     */
    public DistributedJiniTxManagerConfigurer defaultTimeout(int defaultTimeout)
    {
        _defaultTimeout = defaultTimeout;
        return this;
    }

    /**
     * @return the transaction manager, built on the first call
     */
    public PlatformTransactionManager transactionManager()
    {
        if (_transactionManager == null)
        {
            _transactionManager = new JiniPlatformTransactionManager(new LocalTxnManager());
            _transactionManager.setDefaultTimeout(_defaultTimeout);
        }
        return _transactionManager;
    }
}
