/* Stand-in for the space (data grid) host (not served): the admin view of a space. */
package com.j_spaces.core.admin;

import com.j_spaces.core.cluster.ClusterPolicy;

import java.rmi.RemoteException;

public interface IRemoteJSpaceAdmin
{
    /**
     * Replication state of a target that receives the space's changes.
     */
    int REPLICATION_STATUS_ACTIVE = 0;

    /**
     * Replication state of a target that cannot be reached; its changes wait in the redo log.
     */
    int REPLICATION_STATUS_DISCONNECTED = 1;

    /**
     * @return the cluster policy, or null when the space is not a cluster member
     */
    ClusterPolicy getClusterPolicy() throws RemoteException;

    /**
     * @return the replication target member names (String[]) at index 0 and their states (int[])
     *         at index 1
     */
    Object[] getReplicationStatus() throws RemoteException;
}
