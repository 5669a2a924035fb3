/* Stand-in for the space (data grid) host (not served): a proxy of a space held in this JVM. */
package com.j_spaces.core.client;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.admin.IInternalRemoteJSpaceAdmin;
import com.j_spaces.core.admin.StatisticsAdmin;
import com.j_spaces.core.cluster.ClusterPolicy;
import com.j_spaces.map.IMap;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.internal.client.spaceproxy.ISpaceProxy;
import com.mileren.internal.metadata.ITypeDesc;

import java.io.Serializable;
import java.rmi.RemoteException;

import net.jini.core.transaction.Transaction;

/**
 * A view of a {@link LocalSpace}: the cluster view or the member alone, with or without a local
 * cache. All views of a space share its entries, its map and its state; the proxy is also the
 * space's admin. A local cache proxy reads and writes the space itself.
 */
public class LocalSpaceProxy implements ISpaceProxy, IMap, IInternalRemoteJSpaceAdmin, StatisticsAdmin, Serializable
{
    private static final long serialVersionUID = 1L;

    private final LocalSpace space;
    private final boolean clustered;
    private final boolean localCache;
    private boolean versioned;

    LocalSpaceProxy(LocalSpace space, boolean clustered, boolean localCache)
    {
        this.space = space;
        this.clustered = clustered;
        this.localCache = localCache;
    }

    public String getName()
    {
        return space.getURL().getSpaceName();
    }

    public String getContainerName()
    {
        return space.getURL().getContainerName();
    }

    public SpaceURL getURL()
    {
        return space.getURL();
    }

    public Object getAdmin() throws RemoteException
    {
        space.checkConnected();
        return this;
    }

    public ISpaceProxy getDirectProxy()
    {
        return localCache ? new LocalSpaceProxy(space, clustered, false) : this;
    }

    public void write(Object entry, Transaction txn, long lease) throws RemoteException
    {
        // This stub ignores the transaction and lease, which a JavaSpaces write honours.
        space.write(entry);
    }

    public Object read(Object template, Transaction txn, long timeout) throws RemoteException
    {
        // Ignores transaction and timeout, whereas a JavaSpaces read waits up to the timeout for a
        // match.
        return space.read(template, false);
    }

    public Object take(Object template, Transaction txn, long timeout) throws RemoteException
    {
        // Likewise ignores both, where a JavaSpaces take waits and removes under the transaction.
        return space.read(template, true);
    }

    public int count(Object template, Transaction txn) throws RemoteException
    {
        return space.count(template);
    }

    public void clean() throws RemoteException
    {
        space.clean();
    }

    public boolean isClustered()
    {
        return clustered;
    }

    public IJSpace getClusteredProxy()
    {
        return new LocalSpaceProxy(space, space.isClusterMember(), false);
    }

    public IJSpace getNonClusteredProxy()
    {
        return new LocalSpaceProxy(space, false, false);
    }

    public void shutdown() throws RemoteException
    {
        space.shutdown();
    }

    /**
     * Does nothing: the space matches entries by their class and keeps no type descriptors.
     */
    public void registerTypeDescriptor(ITypeDesc typeDesc)
    {
    }

    public Object put(Object key, Object value)
    {
        return space.mapPut(key, value);
    }

    public Object get(Object key)
    {
        return space.mapGet(key);
    }

    public IJSpace getMasterSpace()
    {
        return getDirectProxy();
    }

    public void setVersioned(boolean versioned)
    {
        this.versioned = versioned;
    }

    public ClusterPolicy getClusterPolicy() throws RemoteException
    {
        return space.getClusterPolicy();
    }

    public Object[] getReplicationStatus() throws RemoteException
    {
        return space.getReplicationStatus();
    }

    public SpaceMode getSpaceMode() throws RemoteException
    {
        space.checkConnected();
        return space.getSpaceMode();
    }

    public void stop() throws RemoteException
    {
        space.stop();
    }

    public void start() throws RemoteException
    {
        space.start();
    }

    public StatisticsHolder getHolder() throws RemoteException
    {
        return new StatisticsHolder(new ReplicationStatistics(space.getOutgoingReplication()));
    }

    @Override
    public String toString()
    {
        return "space [" + space + "]" + (clustered ? " clustered" : "") + (localCache ? " local cache" : "")
                + (versioned ? " versioned" : "");
    }
}
