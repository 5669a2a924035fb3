/*
 * Remote interface through which a caller gets a space proxy and its process id by URL, optionally
 * with properties, and disconnects or reconnects a named space for given pids.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.mileren.tgrid.client.executor.IRemoteDumpProvider;

import java.rmi.Remote;
import java.util.Properties;

/**
 * Interface to remote JVM URL space configurer.
 *
 */
public interface IRemoteUrlSpaceConfigurer 
		extends IRemoteDumpProvider, Remote {

	public RemoteSpaceResult getSpace(String url) throws Exception;

    public RemoteSpaceResult getSpace(String url, Properties properties) throws Exception;

    public void disconnectSpace(String spaceName, Integer... pids) throws Exception;

    public void reconnectSpace(String spaceName, Integer... pids) throws Exception;

}
