/*
 * Serializable pair of a space proxy and a process id, returned together from a remote call; the
 * pid can be set only through the constructor.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.j_spaces.core.IJSpace;

import java.io.Serializable;

public class RemoteSpaceResult implements Serializable {
	private static final long serialVersionUID = 1L;
	IJSpace spaceProxy;
	int pid;
	
	/**
	 * Leaves the proxy null and the pid zero.
	 */
	public RemoteSpaceResult() {}
	public RemoteSpaceResult(IJSpace spaceProxy, int pid) {
		this.spaceProxy = spaceProxy;
		this.pid = pid;
	}
	public IJSpace getSpaceProxy() {
		return spaceProxy;
	}
	public void setSpaceProxy(IJSpace spaceProxy) {
		this.spaceProxy = spaceProxy;
	}
	public int getPid() {
		return pid;
	}
	
	
}
