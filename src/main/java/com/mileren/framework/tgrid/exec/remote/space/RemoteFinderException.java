package com.mileren.framework.tgrid.exec.remote.space;

import com.j_spaces.core.client.FinderException;

import java.rmi.RemoteException;

/**
 * This exception is thrown in case a required Space was not found, or fail to
 * return correctly.
 * 
 * @see SpaceFinder
 */

public class RemoteFinderException
    extends RemoteException
{
    private static final long serialVersionUID = 1L;

    /**
     * Wraps a finder failure in a RemoteException so it can cross the remote interface declared on
     * IRemoteSpaceFinder.
     */
    public RemoteFinderException( final FinderException fe )
    {
        super( "FinderException thrown from remote JVM", fe );
    }

    public RemoteFinderException( final RemoteException re )
    {
        super( "RemoteException thrown from remote JVM", re );
    }
}
