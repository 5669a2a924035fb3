/* Stand-in for the Jini transaction manager (not served): transactions kept in this JVM. */
package com.sun.jini.mahalo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jini.admin.Administrable;
import net.jini.core.lease.Lease;
import net.jini.core.transaction.CannotAbortException;
import net.jini.core.transaction.CannotCommitException;
import net.jini.core.transaction.CannotJoinException;
import net.jini.core.transaction.UnknownTransactionException;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.core.transaction.server.TransactionParticipant;

/**
 * A transaction manager whose transactions live in this JVM. Commit runs two-phase over the joined
 * participants: each is asked to prepare, and the transaction commits only if none votes to abort.
 * A transaction whose lease has expired is aborted when it is next touched. No lease object is
 * handed back, since the callers neither renew nor cancel one.
 */
public class LocalTxnManager implements TransactionManager, Administrable
{
    private final Map<Long, Txn> _txns = new HashMap<Long, Txn>();
    private long _nextId = 1;

    private static final class Txn
    {
        int state = ACTIVE;
        final long expiration;
        final List<TransactionParticipant> participants = new ArrayList<TransactionParticipant>();

        Txn(long expiration)
        {
            this.expiration = expiration;
        }
    }

    public synchronized Created create(long lease)
    {
        final long id = _nextId++;
        final Txn txn = new Txn(expirationFor(lease));
        _txns.put(Long.valueOf(id), txn);
        return new Created(id, null);
    }

    public synchronized void join(long id, TransactionParticipant part, long crashCount)
        throws UnknownTransactionException, CannotJoinException, RemoteException
    {
        final Txn txn = getTxn(id);
        if (txn.state != ACTIVE)
            throw new CannotJoinException("Transaction " + id + " is no longer active");
        if (!txn.participants.contains(part))
            txn.participants.add(part);
    }

    public synchronized int getState(long id) throws UnknownTransactionException, RemoteException
    {
        return getTxn(id).state;
    }

    public synchronized void commit(long id) throws UnknownTransactionException, CannotCommitException, RemoteException
    {
        final Txn txn = getTxn(id);
        if (txn.state == COMMITTED)
            return;
        if (txn.state != ACTIVE)
            throw new CannotCommitException("Transaction " + id + " was aborted");

        txn.state = VOTING;
        final List<TransactionParticipant> prepared = new ArrayList<TransactionParticipant>();
        for (TransactionParticipant participant : txn.participants)
        {
            int vote;
            try
            {
                vote = participant.prepare(this, id);
            }
            catch (Exception e)
            {
                vote = ABORTED;
            }
            if (vote == ABORTED)
            {
                abortAll(id, txn);
                throw new CannotCommitException("Transaction " + id + " was aborted by a participant");
            }
            if (vote == PREPARED)
                prepared.add(participant);
        }

        txn.state = COMMITTED;
        for (TransactionParticipant participant : prepared)
            participant.commit(this, id);
    }

    /**
     * Commits at once, so the wait is never reached.
     */
    public void commit(long id, long waitFor) throws UnknownTransactionException, CannotCommitException, RemoteException
    {
        commit(id);
    }

    public synchronized void abort(long id) throws UnknownTransactionException, CannotAbortException, RemoteException
    {
        final Txn txn = getTxn(id);
        if (txn.state == ABORTED)
            return;
        if (txn.state == COMMITTED)
            throw new CannotAbortException("Transaction " + id + " was committed");
        abortAll(id, txn);
    }

    /**
     * Aborts at once, so the wait is never reached.
     */
    public void abort(long id, long waitFor) throws UnknownTransactionException, CannotAbortException, RemoteException
    {
        abort(id);
    }

    /**
     * The manager is its own admin object.
     */
    public Object getAdmin()
    {
        return this;
    }

    private Txn getTxn(long id) throws UnknownTransactionException, RemoteException
    {
        final Txn txn = _txns.get(Long.valueOf(id));
        if (txn == null)
            throw new UnknownTransactionException("Unknown transaction " + id);
        if (txn.state == ACTIVE && System.currentTimeMillis() >= txn.expiration)
            abortAll(id, txn);
        return txn;
    }

    private void abortAll(long id, Txn txn) throws RemoteException
    {
        txn.state = ABORTED;
        for (TransactionParticipant participant : txn.participants)
        {
            try
            {
                participant.abort(this, id);
            }
            catch (UnknownTransactionException e)
            {
                // the participant no longer holds anything of this transaction
            }
        }
    }

    private static long expirationFor(long duration)
    {
        // Lease.ANY is taken as no expiry here, whereas a Jini lease grantor picks a duration of
        // its own for ANY.
        if (duration == Lease.ANY || duration == Lease.FOREVER)
            return Long.MAX_VALUE;
        return System.currentTimeMillis() + duration;
    }
}
