/* Stand-in for the space platform's Jini-backed Spring transaction manager (not served). */
package org.openspaces.core.transaction.manager;

import net.jini.core.lease.Lease;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;

import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * A Spring transaction manager whose transactions are Jini transactions of the given Jini
 * transaction manager. The running transaction is bound to the thread, keyed by this manager; an
 * inner transaction joins the running one. The transaction lease is the Spring timeout (forever
 * when no timeout is set).
 */
public class JiniPlatformTransactionManager extends AbstractPlatformTransactionManager
{
    private final TransactionManager _transactionManager;

    /**
     * The Jini transaction bound to a thread, and whether an inner transaction asked for rollback.
     */
    private static final class TransactionHolder
    {
        final Transaction transaction;
        boolean rollbackOnly;

        TransactionHolder(Transaction transaction)
        {
            this.transaction = transaction;
        }
    }

    private static final class JiniTransactionObject implements SmartTransactionObject
    {
        TransactionHolder holder;

        JiniTransactionObject(TransactionHolder holder)
        {
            this.holder = holder;
        }

        public boolean isRollbackOnly()
        {
            return holder.rollbackOnly;
        }

        public void flush()
        {
        }
    }

    public JiniPlatformTransactionManager(TransactionManager transactionManager)
    {
        _transactionManager = transactionManager;
    }

    /**
     * @return the Jini transaction that this manager runs on the calling thread, or null
     */
    public Transaction getCurrentTransaction()
    {
        final TransactionHolder holder = (TransactionHolder) TransactionSynchronizationManager.getResource(this);
        return holder == null ? null : holder.transaction;
    }

    /**
     * No doSuspend or doResume is defined here, so Spring's default applies. REQUIRES_NEW or
     * NOT_SUPPORTED inside a running transaction therefore throws
     * TransactionSuspensionNotSupportedException in this stub. OpenSpaces instead unbinds the
     * running transaction and binds it again afterwards.
     */
    protected Object doGetTransaction()
    {
        return new JiniTransactionObject((TransactionHolder) TransactionSynchronizationManager.getResource(this));
    }

    protected boolean isExistingTransaction(Object transaction)
    {
        return ((JiniTransactionObject) transaction).holder != null;
    }

    protected void doBegin(Object transaction, TransactionDefinition definition)
    {
        final int timeout = determineTimeout(definition);
        final long lease = timeout == TransactionDefinition.TIMEOUT_DEFAULT ? Lease.FOREVER : timeout * 1000L;
        final Transaction.Created created;
        try
        {
            created = TransactionFactory.create(_transactionManager, lease);
        }
        catch (Exception e)
        {
            throw new CannotCreateTransactionException("Failed to create a Jini transaction", e);
        }
        final TransactionHolder holder = new TransactionHolder(created.transaction);
        ((JiniTransactionObject) transaction).holder = holder;
        TransactionSynchronizationManager.bindResource(this, holder);
    }

    protected void doCommit(DefaultTransactionStatus status)
    {
        try
        {
            ((JiniTransactionObject) status.getTransaction()).holder.transaction.commit();
        }
        catch (Exception e)
        {
            throw new TransactionSystemException("Failed to commit the Jini transaction", e);
        }
    }

    protected void doRollback(DefaultTransactionStatus status)
    {
        try
        {
            ((JiniTransactionObject) status.getTransaction()).holder.transaction.abort();
        }
        catch (Exception e)
        {
            throw new TransactionSystemException("Failed to abort the Jini transaction", e);
        }
    }

    protected void doSetRollbackOnly(DefaultTransactionStatus status)
    {
        ((JiniTransactionObject) status.getTransaction()).holder.rollbackOnly = true;
    }

    protected void doCleanupAfterCompletion(Object transaction)
    {
        TransactionSynchronizationManager.unbindResource(this);
    }
}
