/*
 * Finds a Jini transaction manager by lookup group through LookupFinder and caches it per group in
 * a static table shared by all callers. The two shorter overloads fill in the default service
 * name. The one-argument form tries the host "localhost" first and then a null host.
 */
package com.mileren.framework;

import com.j_spaces.core.client.FinderException;
import com.j_spaces.core.client.LookupFinder;
import com.j_spaces.core.client.LookupRequest;

import java.rmi.RMISecurityManager;
import java.util.Hashtable;

import net.jini.core.transaction.server.TransactionManager;

/**
 * Retrieving simple transaction manager.
 */
public class TransactionAccessor {

    public static String TRANSACTION_MANAGER = "TransactionManager";

    /**
     * Keyed by group name; Hashtable rejects null keys, so lookups with a null group are never
     * cached and run a fresh lookup each time.
     */
    private static Hashtable<String, TransactionManager> _xtnManagerCache = new Hashtable<String, TransactionManager>();

    /**
     * Get a transaction manager for the given lookup group.
     *
     * @return transaction manager
     */
    public static TransactionManager getTransactionManager(String serviceName, String lookupHost, String group)
            throws Exception {

        TransactionManager txnMgr = null;

        if (group != null) {
            //try to find transaction manager in cache
            txnMgr = _xtnManagerCache.get(group);
            //if cached, return it
            if (txnMgr != null)
                return txnMgr;
        }

        // RMI class loading for the found proxy needs a security manager; a manager that is
        // already installed is kept.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new RMISecurityManager());
        }

        try {
            LookupRequest request = LookupRequest.TransactionManager()
                    .setGroups(group)
                    .setTimeout(30 * 1000L);
            txnMgr = (TransactionManager) LookupFinder.find(request);
            if (group != null)
                _xtnManagerCache.put(group, txnMgr);
        } catch (FinderException ex) {
            // A FinderException is wrapped with the group in the message; other exceptions
            // propagate unchanged.
            throw new Exception("> TransactionAccessor | JINI transaction manager cannot be found in jini group: " + group,
                    ex);
        }

        if (txnMgr == null)
            throw new Exception("> TransactionAccessor | JINI transaction manager cannot be found in jini group: " + group);

        System.out.println("> TransactionAccessor | JINI transaction manager was found. Host: " + lookupHost + " service: " + txnMgr.toString());

        return txnMgr;
    }

    public static TransactionManager getTransactionManager(String lookupHost, String group)
            throws Exception {

        return getTransactionManager(TRANSACTION_MANAGER, lookupHost, group);
    }

    public static TransactionManager getTransactionManager(String group)
            throws Exception {

        try {
            // Any exception from the first attempt, including a lookup timeout, triggers one retry
            // with a null host; an exception from the retry propagates to the caller.
            return getTransactionManager(TRANSACTION_MANAGER, "localhost", group);
        } catch (Exception ex) {
            return getTransactionManager(TRANSACTION_MANAGER, null, group);
        }
    }
}
