/*
 * Runs a space member in its own JVM. The parent calls buildProcessCommand to make a Java command
 * that re-launches this class. In the child, main reads the member's URL, name and properties from
 * its arguments and loads the space through SpaceFinder. The command carries the parent's server
 * JVM arguments and system properties, lookup groups, Hibernate connection URL and any LRMI filter
 * settings. Arguments are positional, in the order of ProcessArguments.
 */
package com.mileren.framework.tgrid.exec.remote;

import com.mileren.framework.tgrid.util.DumpUtils;
import com.mileren.internal.lookup.LookupUtils;
import com.mileren.tgrid.client.executor.ClassPath;
import com.mileren.tgrid.client.executor.Command;
import com.mileren.tgrid.client.executor.IRemoteDumpProvider;
import com.mileren.tgrid.client.executor.JavaCommand;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceFinder;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
@SuppressWarnings("deprecation")
public class SpaceFinderProcess implements IRemoteDumpProvider {
    
    private static final Logger _logger = Logger.getLogger(SpaceFinderProcess.class.getName());

    //process arguments
    private enum ProcessArguments{
        SPACE_FINDER_URL,
        TEST_DIR,
        MEMBER_NAME,
        SPACE_PROPERTIES
    }

    public static void main(String[] args) throws Exception {

        // Sends error output into standard output so the parent sees a single stream.
        System.setErr(System.out);  

        
        String spaceFinderUrl = args[ProcessArguments.SPACE_FINDER_URL.ordinal()];
        String memberName = args[ProcessArguments.MEMBER_NAME.ordinal()];
        // Properties arrive in the quoted key=value,key=value form produced by
        // SpaceProperties.serialize.
        SpaceProperties spaceProperties = SpaceProperties.deserialize(args[ProcessArguments.SPACE_PROPERTIES.ordinal()]);

        
        if (_logger.isLoggable(Level.INFO))
	        _logger.info("\n Space member: ["+memberName+"]"
				         +"\n Loading member with url: " + spaceFinderUrl
				         +"\n with custom properties: " + spaceProperties+"\n");
        IJSpace space = (IJSpace)SpaceFinder.find(spaceFinderUrl,spaceProperties);

    }


    public Command buildProcessCommand(TestUnitConfiguration testConfig, String... args) {
        //get java classpath
        ClassPath cp = new ClassPath(System.getProperty("java.class.path"));
        //build java command
        JavaCommand javaCmd = new JavaCommand(SpaceFinderProcess.class.getName(), cp, new String[0]);

     //if debug enabled -
     //inject debug mode arguments on per process name basis
        addDebugJVMArg(javaCmd, args[ProcessArguments.MEMBER_NAME.ordinal()]);

        javaCmd.addJVMArg(testConfig.getServerJvmArgs());
        javaCmd.addSystemProperties(testConfig.getServerSystemProp());
        javaCmd.addSystemPropParameter("com.gs.jini_lus.groups", LookupUtils.getGroups());
        //pass db connection url
        javaCmd.addSystemPropParameter("hibernate.connection.url", System.getProperty("hibernate.connection.url"));
        // When an LRMI filter factory is set, it and every system property starting with the
        // filter security prefix are copied to the child.
        if (System.getProperty("com.gs.lrmi.filter.factory") != null) {
        	javaCmd.addSystemPropParameter("com.gs.lrmi.filter.factory",System.getProperty("com.gs.lrmi.filter.factory"));
        	Set<Object> keys = System.getProperties().keySet();
        	for (Object key : keys)
        		if (String.valueOf(key).startsWith("com.gs.lrmi.filter.security"))
        			javaCmd.addSystemPropParameter(String.valueOf(key), System.getProperty(String.valueOf(key)));
        }
        // args reach the child's main in the order given, which must match ProcessArguments.
        javaCmd.addMainArgs(args);

        System.out.println("java command: "+javaCmd);
        return javaCmd;
    }

    private static void addDebugJVMArg(JavaCommand javaCmd, String target) {
        // Off unless tgrid.ide.debug.enabled is "true"; when it is on, tgrid.ide.debug.targets
        // must also be set.
        if (!Boolean.getBoolean("tgrid.ide.debug.enabled")) {
            return;
        }
        String debugTargets = System.getProperty("tgrid.ide.debug.targets");
        // This is a substring match, so a target whose name is contained in a longer listed name
        // also matches.
        if (debugTargets.contains(target)) {
            javaCmd.addJVMArg(System.getProperty("tgrid.ide.debug.config"));
        }
    }
    
    @Override
    public void generateDump() throws RemoteException {
    	// Logs a dump of this JVM's threads.
    	_logger.info(DumpUtils.dumpThreads("SpaceFinderProcess"));
    }

	@Override
	public void generateHeapDump(String spaceName, String testDirPath) throws RemoteException {
	}

    

}
