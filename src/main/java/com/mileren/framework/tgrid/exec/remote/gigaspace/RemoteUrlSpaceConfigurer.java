package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.mileren.internal.lookup.LookupUtils;
import com.mileren.tgrid.client.executor.ClassPath;
import com.mileren.tgrid.client.executor.Executor;
import com.mileren.tgrid.client.executor.RemoteAsyncCommandResult;
import com.mileren.tgrid.client.executor.RemoteJavaCommand;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for executing {@link RemoteUrlSpaceConfigurer} inside
 * a separate JVM within T-Grid and getting a proxy reference to it.
 * <P>
 *
 */
public class RemoteUrlSpaceConfigurer implements IRemoteUrlSpaceConfigurer {
    private static final Logger logger = Logger.getLogger(RemoteUrlSpaceConfigurer.class.getName());

    
	/**
	 * Holds the most recently spawned process; each getSpace call replaces it, and the later
	 * calls below go to that one. destroy also stops the earlier ones.
	 */
	private RemoteAsyncCommandResult<IRemoteUrlSpaceConfigurer> remoteCommand;
	private final List<RemoteAsyncCommandResult<IRemoteUrlSpaceConfigurer>> earlierCommands =
		new ArrayList<RemoteAsyncCommandResult<IRemoteUrlSpaceConfigurer>>();
	
    private final TestUnitConfiguration config;
    
    private final StringBuilder jvmArgs = new StringBuilder();
	
	private String outputStreamFileName;

    private boolean debug = false;
    private String debugVmArg;

    private Properties prop = new Properties();
        
    public RemoteUrlSpaceConfigurer(TestUnitConfiguration config) {
		this.config = config;
	}
        
    /**
     * Enables remote java management on the remote server.
     * 
     * @param port The port to expose the remote java management through.
     */
    public void enableRemoteJMX(int port){
        appendJvmArgs("-Dcom.sun.management.jmxremote.port=" + port + " -Dcom.sun.management.jmxremote.ssl=false -Dcom.sun.management.jmxremote.authenticate=false");
    }

    /**
	 * 
	 * Append the jvmArgs that will be passed to the remote invoked
	 * Configurer. The argument will be appended to the list of jvm
	 * arguments that were set in the TGrid configuration.
	 *
	 * @param jvmArgs the args to be added to the remote Configurer
     */
    public void appendJvmArgs(String jvmArgs) {
        if(TGridHelper.isEmptyString(jvmArgs)) {
        	return;
        }
        this.jvmArgs.append(jvmArgs).append(" ");
    }

	public void setOutputStreamFileName(String fileName) {
		outputStreamFileName = fileName;
	}

	/*
	 * @see com.mileren.framework.tgrid.exec.remote.gigaspace.IRemoteUrlSpaceConfigurer.getSpace(String)
	 */
	@Override
	public RemoteSpaceResult getSpace(String url) throws RemoteUrlSpaceConfigurerException {
		if (logger.isLoggable(Level.FINER))
			logger.finer("\n url: "+url);
		// Every getSpace call spawns a new remote JVM before asking it for the space.
		IRemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer = execute();
		try {
			return remoteUrlSpaceConfigurer.getSpace(url);
		} catch (Exception re) {
			// Wraps every failure, including one from the spawn, as a
			// RemoteUrlSpaceConfigurerException.
			throw newRemoteUrlSpaceConfigurerException(re);
		}
	}

    /*
     * @see com.mileren.framework.tgrid.exec.remote.gigaspace.IRemoteUrlSpaceConfigurer.getSpace(String, Properties)
     */
    @Override
    public RemoteSpaceResult getSpace(String url, Properties properties) throws RemoteUrlSpaceConfigurerException {
        if (logger.isLoggable(Level.FINER))
            logger.finer("\n url: "+url+"\n properties: "+properties);
        IRemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer = execute();
        try {
            return remoteUrlSpaceConfigurer.getSpace(url, properties);
        } catch (Exception re) {
            throw newRemoteUrlSpaceConfigurerException(re);
        }
    }

	/*
	 * @see com.mileren.framework.tgrid.exec.remote.gigaspace.IRemoteUrlSpaceConfigurer.disconnectSpace(String, Integer...)
	 */
	@Override
	public void disconnectSpace(String spaceName, Integer... pids) throws RemoteUrlSpaceConfigurerException {
		// Requires an earlier getSpace call, since remoteCommand is set only by execute.
		try {
			remoteCommand.getRemoteStub().disconnectSpace(spaceName, pids);
		} catch (Exception re) {
			throw newRemoteUrlSpaceConfigurerException(re);
		}
	}
 
    /*
     * @see com.mileren.framework.tgrid.exec.remote.gigaspace.IRemoteUrlSpaceConfigurer.reconnectSpace(String, Integer...)
     */
    @Override
    public void reconnectSpace(String spaceName, Integer... pids) throws RemoteUrlSpaceConfigurerException {
        try {
            remoteCommand.getRemoteStub().reconnectSpace(spaceName, pids);
        } catch (Exception re) {
            throw newRemoteUrlSpaceConfigurerException(re);
        }
    }

    /**
     * The debug argument applies only to the next spawned process; buildProcessCommand clears the
     * flag after using it.
     */
    public RemoteUrlSpaceConfigurer debug(int port, boolean suspend) {
        String suspendStr = suspend ? "y" : "n";
        debugVmArg = "-Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend="+suspendStr+",address=" + port;
        debug = true;
        return this;
    }

    /*
     * @see com.mileren.framework.tgrid.exec.remote.gigaspace.IRemoteUrlSpaceConfigurer#generateDump()
     */
    @Override
    public void generateDump() throws RemoteException {
        remoteCommand.getRemoteStub().generateDump();
    }

    /*
     * @see com.mileren.framework.tgrid.exec.remote.gigaspace.IRemoteUrlSpaceConfigurer.generateHeapDump(String, String)
     */
	@Override
	public void generateHeapDump(String spaceName, String testDirPath) throws RemoteException {
		if (logger.isLoggable(Level.FINER))
			logger.finer("\n spaceName: "+spaceName+"\n testDirPath: "+testDirPath);
        remoteCommand.getRemoteStub().generateHeapDump(spaceName, testDirPath);
	}
	
	/**
	 * A configurer that has never spawned a process counts as destroyed.
	 */
	public boolean destroyed() {
		if (remoteCommand != null)
			return remoteCommand.isFinished();
		return true;
	}
	
	public void destroy() {
		destroy(false);
	}
	
	/**
	 * With force true, stop is called with force set to true; it ends each spawned process that is
	 * still running.
	 */
	public void destroy(boolean force) {
		for (RemoteAsyncCommandResult<IRemoteUrlSpaceConfigurer> earlierCommand : earlierCommands)
			earlierCommand.stop(force);
		earlierCommands.clear();
		if (!destroyed())
			remoteCommand.stop(force);
	}
	
    /**
     * Executes this <code>spaceConfigurer</code> and returns a reference to an
     * <code>IRemoteUrlSpaceConfigurer</code> residing within the remotely spawned process.
     *
     * @return a reference to <code>IRemoteUrlSpaceConfigurer</code>
     */
    private IRemoteUrlSpaceConfigurer execute() {
		RemoteJavaCommand<IRemoteUrlSpaceConfigurer> command = buildProcessCommand(config);
		RemoteAsyncCommandResult<IRemoteUrlSpaceConfigurer> cmdResult = Executor.executeAsync(command, null);
		if (!destroyed())
			earlierCommands.add(remoteCommand);
		remoteCommand = cmdResult;
		IRemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer = cmdResult.getRemoteStub();
		return remoteUrlSpaceConfigurer;
	}

	/*
	 * Build <code>RemoteJavaCommand</code> for executing a
	 * <code>IRemoteUrlSpaceConfigurer</code> wrapper remote process.
	 *
	 * @return <code>RemoteJavaCommand</code>, the command that should be executed to bring up an
	 * <code>IRemoteUrlSpaceConfigurer</code> compliant process within the grid.
	 */
	private RemoteJavaCommand<IRemoteUrlSpaceConfigurer> buildProcessCommand(TestUnitConfiguration config) {
		// An empty server classpath makes the child inherit the classpath of this JVM.
		ClassPath cp = new ClassPath(config.getServerClasspath());
        if(TGridHelper.isEmptyString(config.getServerClasspath())) {
        	cp.inherit();
        }
		
		RemoteJavaCommand<IRemoteUrlSpaceConfigurer> javaCmd = 
			new RemoteJavaCommand<IRemoteUrlSpaceConfigurer>(RemoteUrlSpaceConfigurerProcess.class, cp);
		
		javaCmd.addJVMArg(config.getServerJvmArgs());

        if (debug) {
            // The debug argument is appended only long enough to build the command, then removed
            // again so later spawns do not reuse the same debug port.
            appendJvmArgs(debugVmArg);
            javaCmd.addJVMArg(jvmArgs.toString());
            int debugArgStart = jvmArgs.indexOf(debugVmArg);
            // indexOf finds the first match; the extra trailing space added by appendJvmArgs
            // remains in the buffer.
            jvmArgs.delete(debugArgStart, debugArgStart + debugVmArg.length());
            debug = false;
        }
        else {
            javaCmd.addJVMArg(jvmArgs.toString());
        }

		javaCmd.addSystemProperties(config.getServerSystemProp());
        // The child uses the same lookup groups as this JVM, so the space it finds is in the same
        // groups.
        javaCmd.addSystemPropParameter("com.gs.jini_lus.groups", LookupUtils.getGroups());
        javaCmd.addSystemPropParameter("java.util.logging.config.file", System.getProperty("java.util.logging.config.file"));
        if(getProp("hibernate.connection.url") != null){
            javaCmd.addSystemPropParameter("hibernate.connection.url", getProp("hibernate.connection.url"));
        }

		try {
			// Output is appended to the named file; if the file cannot be opened it falls back to
			// System.out and the process still starts.
			javaCmd.setOutputStreamRedirection(
				outputStreamFileName == null ? System.out : new FileOutputStream(outputStreamFileName, true));
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE,
				"Failed to set OutputStream redirection to file: [" + outputStreamFileName + "]", e);
			javaCmd.setOutputStreamRedirection(System.out);
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.finer("\n java command: "+javaCmd);
		return javaCmd;
	}

	/*
	 * Build <code>RemoteUrlSpaceConfigurerException</code> in case of a problem on the remote JVM
	 */
	private RemoteUrlSpaceConfigurerException newRemoteUrlSpaceConfigurerException(Exception e) {
		// Passes through an existing wrapper so it is not wrapped a second time.
		if (e instanceof RemoteUrlSpaceConfigurerException)
			return (RemoteUrlSpaceConfigurerException)e;
		return new RemoteUrlSpaceConfigurerException(e);
	}

    @Override
    protected void finalize() throws Throwable {
    	// The spawned processes are stopped when this object is garbage collected, if they were not
    	// already destroyed.
    	destroy();
    	super.finalize();
    }

    /**
     * These properties stay on this side; only hibernate.connection.url is passed to the child, as
     * a system property.
     */
    public String getProp(String key){
        return (String)prop.get(key);
    }

    public void setProp(String key, String value){
        prop.put(key, value);
    }
}
