package com.mileren.framework.tgrid.exec.remote.space;

import com.mileren.tgrid.client.executor.IRemoteDumpProvider;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceURL;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * Implemented both by the local wrapper that launches a process and by the process itself, so a
 * single find call runs inside a separate JVM.
 */
public interface IRemoteSpaceFinder
    extends IRemoteDumpProvider, Remote
{

    /**
     * Looks up for a IJSpace based on the supplied url.
     * 
     * @see SpaceFinder#find(String)
     */
    IJSpace find( final String url )
        throws RemoteException;

    /**
     * Looks up for a IJSpace based on the supplied url and additional setup
     * properties.
     * 
     * @see SpaceFinder#find(String, Properties)
     */
    IJSpace find( final String url, final Properties customProperties )
        throws RemoteException;

    /**
     * Looks up for a IJSpace based on the supplied spaceURL
     * 
     * @see SpaceFinder#find(SpaceURL)
     */
    IJSpace find( final SpaceURL spaceUrl )
        throws RemoteException;

}
