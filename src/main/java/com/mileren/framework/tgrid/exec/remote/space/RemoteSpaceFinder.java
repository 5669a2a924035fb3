/*
 * Runs space lookups in a separate Java process started through the executor, and returns the
 * proxy found there. Each find first calls execute, which builds a RemoteJavaCommand for
 * RemoteSpaceFinderProcess from the test configuration and the JVM arguments gathered by
 * appendJvmArgs. It starts that command asynchronously and forwards the call to the returned stub.
 * JVM arguments and the output file name therefore affect only launches made after they are set.
 * Launches are tracked in remoteCommand and earlierCommands so destroy can stop them all. A
 * RemoteException from the stub reaches callers as a RemoteFinderException.
 */
package com.mileren.framework.tgrid.exec.remote.space;

import com.mileren.internal.lookup.LookupUtils;
import com.mileren.tgrid.client.executor.ClassPath;
import com.mileren.tgrid.client.executor.Executor;
import com.mileren.tgrid.client.executor.RemoteAsyncCommandResult;
import com.mileren.tgrid.client.executor.RemoteJavaCommand;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.mileren.tgrid.tools.TGridHelper;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceURL;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper of {@link SpaceFinder}, which executes all its methods in a separate
 * remote process.
 */
public class RemoteSpaceFinder
    implements IRemoteSpaceFinder
{

    private static final Logger logger =
        Logger.getLogger( RemoteSpaceFinder.class.getName() );

    /**
     * Holds the most recent launch. Each find starts a new process and replaces this value, so
     * the dump methods affect only that latest process; destroy also stops the earlier ones.
     */
    private RemoteAsyncCommandResult<IRemoteSpaceFinder> remoteCommand;
    /**
     * Holds launches that a later find displaced while they were still running; destroy stops them
     * and empties this list.
     */
    private final List<RemoteAsyncCommandResult<IRemoteSpaceFinder>> earlierCommands =
        new ArrayList<RemoteAsyncCommandResult<IRemoteSpaceFinder>>();
    /**
     * Supplies the server classpath, server JVM arguments and system properties used by every
     * launch.
     */
    private final TestUnitConfiguration config;
    /**
     * Collects extra JVM arguments, each followed by a space, and is passed to every later launch;
     * arguments are only ever appended, never removed.
     */
    private final StringBuilder jvmArgs = new StringBuilder();
    /**
     * When null, child output goes to System.out; otherwise it is appended to this file.
     */
    private String outputStreamFileName;

    public RemoteSpaceFinder( final TestUnitConfiguration config )
    {
        this.config = config;
    }

    /**
     * When the property is unset, the empty default is skipped by appendJvmArgs, so nothing is
     * added.
     */
    public void enableRemoteDebug()
    {
        // remote debugging jvm arguments are taken from the
        // "tgrid.ide.debug.config" system property, if set
        appendJvmArgs( System.getProperty( "tgrid.ide.debug.config", "" ) );
    }

    /**
     * With port 9010 this appends "-Dcom.sun.management.jmxremote.port=9010" followed by the flags
     * that turn off SSL and authentication.
     */
    public void enableRemoteJMX( int port )
    {
        appendJvmArgs( "-Dcom.sun.management.jmxremote.port=" + port
            + " -Dcom.sun.management.jmxremote.ssl=false"
            + " -Dcom.sun.management.jmxremote.authenticate=false" );
    }

    public void appendJvmArgs( String jvmArgs )
    {
        // Empty input is ignored; for example, appending "-Xmx512m" and then "-Xms64m" leaves
        // "-Xmx512m -Xms64m " with a trailing space.
        if ( TGridHelper.isEmptyString( jvmArgs ) )
            return;
        this.jvmArgs.append( jvmArgs );
        this.jvmArgs.append( " " );
    }

    public void setOutputStreamFileName( String fileName )
    {
        this.outputStreamFileName = fileName;
    }

    /**
     * Starts a fresh child process for this single lookup and returns the proxy it finds. A
     * failure, including a RemoteFinderException raised in the child, is passed through
     * newRemoteFinderException.
     */
    public IJSpace find( final String url )
        throws RemoteFinderException
    {
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n url: " + url );
        }
        final IRemoteSpaceFinder remoteSpaceFinder = execute();
        try
        {
            final IJSpace proxy = remoteSpaceFinder.find( url );
            return proxy;
        }
        catch ( final RemoteException re )
        {
            throw newRemoteFinderException( re );
        }
    }

    /**
     * Same flow as find(String), with the custom properties passed on to the child.
     */
    public IJSpace find( final String url, final Properties customProperties )
        throws RemoteFinderException
    {
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n url: " + url + "\n properties: "
                + customProperties );
        }
        final IRemoteSpaceFinder remoteSpaceFinder = execute();
        try
        {
            final IJSpace proxy = remoteSpaceFinder.find( url, customProperties );
            return proxy;
        }
        catch ( final RemoteException re )
        {
            throw newRemoteFinderException( re );
        }
    }

    /**
     * Same flow as find(String), with a SpaceURL instead of a string.
     */
    public IJSpace find( final SpaceURL spaceUrl )
        throws RemoteFinderException
    {
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n url: " + spaceUrl );
        }
        final IRemoteSpaceFinder remoteSpaceFinder = execute();
        try
        {
            final IJSpace proxy = remoteSpaceFinder.find( spaceUrl );
            return proxy;
        }
        catch ( final RemoteException re )
        {
            throw newRemoteFinderException( re );
        }
    }

    /**
     * Needs a prior find, because only execute sets remoteCommand; the dump covers only the latest
     * launch.
     */
    public void generateDump()
        throws RemoteException
    {
        remoteCommand.getRemoteStub().generateDump();
    }

    /**
     * Like generateDump, this needs a prior find and reaches only the latest launch.
     */
    public void generateHeapDump( final String spaceName, final String testDirPath )
        throws RemoteException
    {
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n spaceName: " + spaceName + "\n testDirPath: "
                + testDirPath );
        }
        remoteCommand.getRemoteStub().generateHeapDump( spaceName, testDirPath );
    }

    /**
     * @return <code>true</code> if the remote {@link RemoteSpaceFinderProcess} has been
     *         destroyed, else <code>false</code>
     */
    public boolean destroyed()
    {
        // A null remoteCommand means nothing was launched, and that counts as destroyed.
        return ( remoteCommand != null ) ? remoteCommand.isFinished() : true;
    }

    /**
     * Brutally destroy the remote {@link RemoteSpaceFinderProcess}, and any earlier one that a
     * previous find launched
     */
    public void destroy()
    {
        // Earlier launches are stopped without first checking whether they have already finished.
        for ( final RemoteAsyncCommandResult<IRemoteSpaceFinder> earlierCommand : this.earlierCommands )
        {
            earlierCommand.stop( false );
        }
        this.earlierCommands.clear();
        // Going through destroyed also covers the case where no find has run and remoteCommand is
        // still null.
        if ( !destroyed() )
        {
            remoteCommand.stop( false );
        }
    }

    /**
     * Starts a new child for every lookup. Until the swap below, destroyed still refers to the
     * previous launch. That launch moves to earlierCommands only if it is still running, so
     * destroy can reach it; a finished launch is just dropped.
     */
    private IRemoteSpaceFinder execute()
    {
        final RemoteJavaCommand<IRemoteSpaceFinder> command =
            buildProcessCommand( this.config );
        final RemoteAsyncCommandResult<IRemoteSpaceFinder> cmdResult =
            Executor.executeAsync( command, null );
        if ( !destroyed() )
        {
            this.earlierCommands.add( this.remoteCommand );
        }
        this.remoteCommand = cmdResult;
        final IRemoteSpaceFinder remoteSpaceFinder =
            cmdResult.getRemoteStub();
        return remoteSpaceFinder;
    }

    /**
     * Assembles the child command in this order: configured server JVM arguments, the gathered
     * extra arguments, the server system properties, then this JVM's lookup groups and its logging
     * config file as system properties.
     */
    private RemoteJavaCommand<IRemoteSpaceFinder> buildProcessCommand( final TestUnitConfiguration testConfig )
    {
        final ClassPath cp = new ClassPath( testConfig.getServerClasspath() );
        // An empty server classpath makes the child inherit the classpath of this JVM.
        if ( TGridHelper.isEmptyString( testConfig.getServerClasspath() ) )
        {
            cp.inherit();
        }
        final RemoteJavaCommand<IRemoteSpaceFinder> javaCmd = new RemoteJavaCommand<IRemoteSpaceFinder>( RemoteSpaceFinderProcess.class,
                                                                                                         cp,
                                                                                                         new String[] {} );
        javaCmd.addJVMArg( testConfig.getServerJvmArgs() );
        javaCmd.addJVMArg( this.jvmArgs.toString() );
        javaCmd.addSystemProperties( testConfig.getServerSystemProp() );
        javaCmd.addSystemPropParameter( "com.gs.jini_lus.groups",
                                        LookupUtils.getGroups() );
        javaCmd.addSystemPropParameter( "java.util.logging.config.file",
                                        System.getProperty( "java.util.logging.config.file" ) );

        try
        {
            // The file is opened in append mode, so successive launches add to the same file.
            javaCmd.setOutputStreamRedirection( this.outputStreamFileName == null ? System.out
                    : new FileOutputStream( this.outputStreamFileName, true ) );
        }
        catch ( final FileNotFoundException e )
        {
            // If the file cannot be opened, the launch still goes ahead and writes to System.out.
            logger.log( Level.SEVERE, "Failed to set OutputStream redirection to file: ["
                    + this.outputStreamFileName + "]", e );
            javaCmd.setOutputStreamRedirection( System.out );
        }
        if ( logger.isLoggable( Level.FINER ) )
        {
            logger.finer( "\n java command: " + javaCmd );
        }
        return javaCmd;
    }

    /**
     * Avoids wrapping twice: a RemoteFinderException is returned unchanged, and any other
     * RemoteException is wrapped once.
     */
    private RemoteFinderException newRemoteFinderException( final RemoteException re )
    {
        if ( re instanceof RemoteFinderException )
        {
            return ( RemoteFinderException ) re;
        }
        return new RemoteFinderException( re );
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        // Stops the child processes when this wrapper is garbage-collected without destroy having
        // been called explicitly.
        destroy();
        super.finalize();
    }
}
