/*
 * Wraps a failure as a java.rmi.RemoteException with a fixed message and the original as cause; an
 * argument whose static type is FinderException selects the more specific constructor and message.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.j_spaces.core.client.FinderException;

import java.rmi.RemoteException;

/**
 * Wraps an exception thrown on the remote JVM.
 * 
 */
public class RemoteUrlSpaceConfigurerException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public RemoteUrlSpaceConfigurerException(FinderException e) {
		super("FinderException thrown from remote JVM", e);
	}

	public RemoteUrlSpaceConfigurerException(Exception e) {
		super("RemoteException thrown from remote JVM", e);
	}

}
