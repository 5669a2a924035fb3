/* Stand-in for the space (data grid) host (not served): the internal admin view of a space. */
package com.j_spaces.core.admin;

import com.mileren.cluster.activeelection.SpaceMode;

import java.rmi.RemoteException;

public interface IInternalRemoteJSpaceAdmin extends IRemoteJSpaceAdmin
{
    SpaceMode getSpaceMode() throws RemoteException;

    /**
     * Stops the space: its operations fail until {@link #start()}.
     */
    void stop() throws RemoteException;

    void start() throws RemoteException;
}
