/* Stand-in for the space (data grid) host (not served): the space proxy interface. */
package com.j_spaces.core;

import com.j_spaces.core.client.SpaceURL;
import com.mileren.internal.client.spaceproxy.ISpaceProxy;

import java.rmi.RemoteException;

import net.jini.core.transaction.Transaction;

/**
 * A proxy of a space. An entry matches a template when it is of the template's class and every
 * non-null field of the template equals the entry's; a null template matches every entry. The
 * transaction, lease and timeout arguments are accepted and the operation is done at once.
 */
public interface IJSpace
{
    String getName();

    String getContainerName();

    /**
     * @return the URL the space was created with
     */
    SpaceURL getURL();

    /**
     * @return the admin of the space: an {@link com.j_spaces.core.admin.IInternalRemoteJSpaceAdmin}
     *         that is also a {@link com.j_spaces.core.admin.StatisticsAdmin}
     */
    Object getAdmin() throws RemoteException;

    /**
     * @return this proxy without a local cache
     */
    ISpaceProxy getDirectProxy();

    void write(Object entry, Transaction txn, long lease) throws RemoteException;

    /**
     * @return a matching entry, or null
     */
    Object read(Object template, Transaction txn, long timeout) throws RemoteException;

    /**
     * As {@link #read}, and removes the entry it returns.
     */
    Object take(Object template, Transaction txn, long timeout) throws RemoteException;

    int count(Object template, Transaction txn) throws RemoteException;

    /**
     * Empties the space (entries and map) of this member only.
     */
    void clean() throws RemoteException;
}
