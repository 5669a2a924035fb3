/*
 * Runs inside the child process as the target of RemoteSpaceFinder's stub. Each find hands its
 * arguments to SpaceFinder, stores the found space's string form to label later thread dumps, and
 * turns FinderException into RemoteFinderException so it can travel back over the remote call.
 */
package com.mileren.framework.tgrid.exec.remote.space;

import com.mileren.framework.tgrid.util.DumpUtils;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.FinderException;
import com.j_spaces.core.client.SpaceFinder;
import com.j_spaces.core.client.SpaceURL;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteSpaceFinderProcess
    implements IRemoteSpaceFinder
{
    private static final Logger logger =
        Logger.getLogger( RemoteSpaceFinderProcess.class.getName() );

    /**
     * Stays blank until a find succeeds; each successful find overwrites it.
     */
    private String remoteSpaceName = "";

    public RemoteSpaceFinderProcess()
    {
    }

    public IJSpace find( final String url )
        throws RemoteFinderException
    {
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n url: " + url );
        }
        try
        {

            // If FinderException is thrown here, the assignment below is skipped and
            // remoteSpaceName keeps its previous value.
            final IJSpace space = ( IJSpace ) SpaceFinder.find( url );
            remoteSpaceName = space.toString();
            return space;

        }
        catch ( final FinderException fe )
        {
            throw new RemoteFinderException( fe );
        }
    }

    public IJSpace find( final String url, final Properties customProperties )
        throws RemoteFinderException
    {
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n url: " + url + "\n properties: "
                + customProperties );
        }
        try
        {
            final IJSpace space =
                ( IJSpace ) SpaceFinder.find( url, customProperties );
            remoteSpaceName = space.toString();
            return space;

        }
        catch ( final FinderException fe )
        {
            throw new RemoteFinderException( fe );
        }
    }

    public IJSpace find( final SpaceURL spaceUrl )
        throws RemoteFinderException
    {
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n url: " + spaceUrl );
        }
        try
        {
            final IJSpace space = ( IJSpace ) SpaceFinder.find( spaceUrl );
            remoteSpaceName = space.toString();
            return space;

        }
        catch ( final FinderException fe )
        {
            throw new RemoteFinderException( fe );
        }
    }

    public void generateDump()
        throws RemoteException
    {
        // Logs the thread dump of this child JVM rather than returning it, so it shows up in the
        // child's output.
        logger.info( DumpUtils.dumpThreads( "Space [" + remoteSpaceName + "]" ) );
    }

    public void generateHeapDump( String spaceName, String testDirPath )
        throws RemoteException
    {
        logger.info( "Generating heap dump of Space [" + spaceName + "]" );
        // The caller's spaceName and testDirPath go to DumpUtils unchanged; remoteSpaceName is not
        // used here.
        DumpUtils.dumpMemoryHeap( spaceName, testDirPath );
    }

}
