package com.mileren.framework.tgrid.exec;

import com.mileren.framework.AbstractTest;
import com.mileren.framework.IAbstractTest;
import com.mileren.framework.IGigaSpace;
import com.mileren.framework.IMapTest;
import com.mileren.framework.InfrastructureParameters;
import com.mileren.framework.annotations.HsqlPersister;
import com.mileren.framework.annotations.LoggingLevelsHelper;
import com.mileren.framework.annotations.TransactionManager;
import com.mileren.framework.tgrid.JiniServiceStarter;
import com.mileren.framework.tgrid.exec.junit.JUnitTestWrapper;
import com.mileren.framework.tgrid.exec.junit.JUnitUtils;
import com.mileren.framework.tgrid.exec.remote.HsqlProcess;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteSpaceResult;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurer;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurerProcess;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurerService;
import com.mileren.framework.tgrid.util.DumpUtils;
import com.mileren.framework.tgrid.util.SpaceUrlUtils;
import com.mileren.framework.tgrid.util.SpaceUtils;
import com.mileren.internal.client.spaceproxy.ISpaceProxy;
import com.mileren.internal.lookup.LookupUtils;
import com.mileren.logger.GSLogConfigLoader;
import com.mileren.tgrid.client.launcher.AbstractTestLauncher;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.mileren.tgrid.tools.TGridHelper;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.FinderException;
import com.j_spaces.core.client.SpaceURL;
import com.j_spaces.core.client.SpaceURLParser;
import com.j_spaces.kernel.log.Log;
import com.j_spaces.map.CacheFinder;
import com.j_spaces.map.IMap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.admin.Administrable;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.id.UuidFactory;

import org.jini.rio.boot.BootUtil;
import org.openspaces.core.transaction.manager.DistributedJiniTxManagerConfigurer;
import org.openspaces.core.transaction.manager.LookupJiniTxManagerConfigurer;
import org.openspaces.core.transaction.manager.TransactionLeaseRenewalConfig;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 
 * 
 *This launcher loads a test client instance and runs it's {@link IAbstractTest#runTest()} method.
 *                  
 *Test classes should extend {@link IAbstractTest} and should contain either user components or data components.<br>
 *If it's data components they should contain one or more space instances.<br>
 *Parameters that are passed to the test include Space\Map, Map Test arguments, number of partition and backups, communication mode etc.<br>
 *<br>
 * Implemented by the class loader to setup a given test topology. 
 * The class loader builds the topology and directs the test logic to run.
 * 
 * <b>Instructions:</b><br>
 * -Test classes should extend {@link IAbstractTest} and should contain either user components or data 
 * components.<br>
 * -If it's data components they should contain one or more space instances.<br>
 * -Parameters that are passed to the test include Space\Map, Map Test arguments, number of partition and backups, 
 * communication mode etc.<br>
 * -Messages about the test run results can be printed using the output stream\log that is passed to the test.<br>
 * -{@link Exception} should be thrown if any errors occur. They will be reported by the Grid and might trigger 
 * further actions like blame, restart agent, etc. <br> 
 * 
 * 
 */
public class PermutationLauncher extends AbstractTestLauncher<PermutationTestUnit>
{
    final String GS_RELEASE_VERSION="Release-Version";
    
    private final long _createdAt;
    private final Logger _logger;
    private AbstractTest                   testInstance;
   
 
    private Log tempLog;
    private File spacePersistency;
    
    //3 minutes to find space
    static final long FIND_TIMEOUT = 180000L; //@todo -> sync between consts + think about space removal consts in launcher\ env
    
    private JiniServiceStarter _jiniServiceStarter;
    private RemoteUrlSpaceConfigurerService remoteUrlSpaceConfigurerService;
    private Administrable embeddedTxnManager;
    
    int port; // hsql port
    private IAbstractTest.TransactionManagerType txnMgrType;
    private PlatformTransactionManager platformTransactionManager;
    private Properties platformTransactionManagerProperties;
    private final Map<String, Integer> spacesPids = new ConcurrentHashMap<String, Integer>();
    private String  serverLoggingLevels = null;
    
    public PermutationLauncher() {
        _createdAt = System.currentTimeMillis();
        _logger = Logger.getLogger("com.mileren.test.launcher");
    }
    


    
    /**
     * Loads the test class, applies its logging annotations, then starts the Jini services and
     * builds the topology. The steps run in this order because setupTopology reads the lookup
     * group, the transaction manager and the persistency folder that are set here.
     */
    public void setEnv() throws Exception {
    	final Class testClass = loadTestClass(getTestUnit().getPermutation());

		serverLoggingLevels = LoggingLevelsHelper.getServerLoggingLevelsSystemPropertyFromAnnotation( testClass );
		final Properties clientLoggingLevels = LoggingLevelsHelper.getClientLoggingLevelsFromAnnotation( testClass );
		GSLogConfigLoader.getLoader(clientLoggingLevels); //used to set the new client level logging

    	// A fresh random group is used when none is configured, so the services and spaces of this
    	// run are discovered only by this run's lookups.
    	if( (LookupUtils.getGroups() == null) || (LookupUtils.getGroups().isEmpty()) ) {
            LookupUtils.setGroups(UuidFactory.generate().toString());
        }

        _jiniServiceStarter = new JiniServiceStarter();
        
		//TBD:  Remove this condition in case a transaction manager is started implicitly 
        // If JINI TXN is selected (it will be selected also by default) -> Embedded txn manager has to be started 
        TransactionManager txnMgrAnnot = (TransactionManager)testClass.getAnnotation(TransactionManager.class);
        //      If no txn manager is defined at all (defaults to JINI) // || JINI to be used explicitly        
        if (  ((txnMgrAnnot == null) || 
               (txnMgrAnnot.provider().compareTo(TransactionManager.TransactionProvider.MAHALO) == 0) ||
               (txnMgrAnnot.provider().compareTo(TransactionManager.TransactionProvider.NONE) != 0))              
              && ((Boolean.valueOf(System.getProperty("startTxnManager", "true"))) )
            ) {
        	// The embedded transaction manager starts when the test has no TransactionManager
        	// annotation or its provider is not NONE, and the "startTxnManager" system property is
        	// not "false".
        	embeddedTxnManager = _jiniServiceStarter.startTxnManager();            	
        }
        
        // Initialize Txn Mgr         
        for (IAbstractTest.TransactionManagerType type: IAbstractTest.TransactionManagerType.values()) {
 	        // For each transaction manager type, the first argument containing that type's name
 	        // sets txnMgrType and its properties. Because the outer loop covers every type, a
 	        // later type that also matches overwrites an earlier one. Scanning stops at a
 	        // "JINI_TXN_EMBEDDED" or "EMBEDDED_JINI_TXN" argument, so arguments after that marker
 	        // are never read.
 	        String [] args = getTestUnit().getConfig().getArgs();
 	        for (int i = 0; i < args.length && !(args[i].equals("JINI_TXN_EMBEDDED") || (args[i].equals("EMBEDDED_JINI_TXN"))); ++i) {
             	if (args[i].contains(type.toString())){
             		txnMgrType = IAbstractTest.TransactionManagerType.valueOf(extractTxnMgrType(args[i]));
             		platformTransactionManagerProperties = extractTxnMgrProperties(args[i]);
             		break;
             	}
            }
        }

        
        // should move to somewhere in annotation - no need for 'IF'
        
        int reggiePort = -1;
        // reggiePort stays -1 unless an embedded lookup service is started and returned.
        if (Boolean.parseBoolean(System.getProperty("com.gs.start-embedded-lus"))) {
        	final ServiceRegistrar reggie = _jiniServiceStarter.startLookupService();        
        	if (reggie != null) {
        		reggiePort = reggie.getLocator().getPort();
        	}
            _logger.info("Created Embedded Lookup Service [groups="
                         + LookupUtils.getGroups() + "]");
        }
        

        //configure test log
        //this log is shared by the test and test topology:
        //topology information is part of the test output
        tempLog = Log.getLog( getTestUnit().getClassName() );
        // Must run before setupTopology, because loadHsql and the HSQL processes use
        // spacePersistency's path.
        spacePersistency = setupPersistency(getTestUnit().getConfig());
        
        
        remoteUrlSpaceConfigurerService = new RemoteUrlSpaceConfigurerService();
        
        setupTopology(reggiePort);
    }
    
    /**
     * On Unix each call creates a new timestamped folder under /tmp. Elsewhere it reuses the test
     * dir's "persistent" folder and empties it.
     */
    private File setupPersistency(TestUnitConfiguration config) {
        final String path =
        	TGridHelper.isUnixOS()? ("/tmp/tgrid" + System.currentTimeMillis()):(config.getTestDirPath()+"/persistent");
        
        final File persistencyPath = new File(path);
        persistencyPath.mkdir();
        
        final File[] files = persistencyPath.listFiles();
        // listFiles returns null when the path is not a directory, for example when mkdir failed.
        if( files == null )
            throw new IllegalStateException("pathname does not denote a directory, or an I/O error occurred");

        
        final StringBuilder sb = new StringBuilder();
        sb.append( "Persistency: path=" + path );
        sb.append( ", folder: " ).append( persistencyPath.getAbsolutePath() );
        sb.append( "\n" );
        
        // Deletes only the direct entries. A non-empty subfolder cannot be deleted this way and is
        // logged as skipped.
        for (int f = 0; f < files.length; f++ ) {
            final boolean deleted = files[f].delete();
            sb.append( deleted ? "[ Deleted ]: " : "[ Skipped ]: " ).append( files[f].getName() );
            sb.append( "\n" );
        }
        // Drops the trailing newline. The header line always ends with one, so the length is never
        // shorter than one character here.
        sb.setLength( sb.length() - 1 );
        if( _logger.isLoggable( Level.INFO ) )
            _logger.info( sb.toString() );
        
        return persistencyPath;
    }
    
    /**
    * loads hsql and add it to the system properties 
    * @throws Exception 
    */
   protected void loadHsql(final AbstractTest testInstance, final Permutation permutation) throws Exception {
     	// With an HsqlPersister annotation, each database name gets its own consecutive port
     	// starting at a random base. For example, a base of 9100 with two names gives 9100 and
     	// 9101. Without the annotation, a "schema=persistent" space URL gets one database named
     	// after the test.
     	HsqlPersister hsqlAnnot = testInstance.getClass().getAnnotation(HsqlPersister.class);  
     	List<HsqlProcess> processes = new ArrayList<HsqlProcess>();
         if( hsqlAnnot != null ) {
             port = generatePort( 9000 , 15000 );
             int initialPort = port;
             for( int i =0 ; i < hsqlAnnot.dbName().length; ++i ) {
                final String hibernateConnectionUrl = "jdbc:hsqldb:hsql://localhost:" + String.valueOf( initialPort );
                // Each iteration overwrites this property and appends one more mirror URL to the
                // client system properties, so after the loop the property holds the last
                // database's URL.
                System.setProperty( "hibernate.connection.url", hibernateConnectionUrl );

                
                // newly added in order to allow mirror to share the same database
               getTestUnit().getConfig().setClientSystemProp( getTestUnit().getConfig().getClientSystemProp() + " " + "-Dmirror.hibernate.connection.url=" + hibernateConnectionUrl );
                
           
                processes.add(new HsqlProcess( spacePersistency.getPath(), hsqlAnnot.dbName()[i], String.valueOf( initialPort ))); //@todo -> better store data managed by hsql in a folder created for this purpose
                initialPort++;
             }
         }
         else if( permutation.getSpaceUrl() != null && permutation.getSpaceUrl().contains("schema=persistent")) {
             port = generatePort( 9000 , 15000 );
             final String hibernateConnectionUrl = "jdbc:hsqldb:hsql://localhost:" + String.valueOf( port );
             System.setProperty( "hibernate.connection.url", hibernateConnectionUrl );
             
             processes.add(new HsqlProcess( spacePersistency.getPath(), permutation.getTestName(), String.valueOf( port ) ));
             
             // newly added in order to allow mirror to share the same database
             getTestUnit().getConfig().setClientSystemProp( getTestUnit().getConfig().getClientSystemProp() + " " + "-Dmirror.hibernate.connection.url=" + hibernateConnectionUrl );
         }
         // Always set, even when empty, so tearDown can iterate the list without a null check.
         testInstance.setHsqlProcesses( processes );
     }


    //TODO: move this to "com.mileren.quality.core" ? 
   private int generatePort(int min, int max) {
       final Random rnd = new Random();
       final int n = max - min;
       final int k = rnd.nextInt(n);

       return min + k;
   }
   
   
   /**
    * This method is invoked after {@link IAbstractTest#tearDown()}
    * Modifying or removing this method might produce undetermined behavior for test run.  
    */   
   public void tearDown() {
       // Each cleanup step has its own try, so a failure in one step does not skip the steps after
       // it.
       _logger.info("Test teardown started...");        
       
       try{                    
           _logger.fine("teardown forked processes...");          
           remoteUrlSpaceConfigurerService.discardAll();          
           _logger.fine("[done] teardown forked processes."); 
       }
       catch(Throwable t){
           _logger.log(Level.SEVERE, "[fail] teardown forked processes." ,t);         
       }

       boolean isBlobstoreEnabled = false;
       String isEnabledStr = System.getProperty("com.mileren.quality.tf.blobstore.enabled");
       if (isEnabledStr != null) {
    	   isBlobstoreEnabled = Boolean.parseBoolean(isEnabledStr);
       }

       if (isBlobstoreEnabled) {
    	   String blobstoreSpacesDevicesFilePath = System.getProperty("com.gs.blobstore-devices");
           if (blobstoreSpacesDevicesFilePath != null) {
    	   	  blobstoreSpacesDevicesFilePath = blobstoreSpacesDevicesFilePath + File.separator + "devices";
    	   	  File devicesFile = new File(blobstoreSpacesDevicesFilePath + File.separator + "device-per-space.properties");
    	   	  boolean isDeleted = false;
    	   	  if (devicesFile.exists()) {
    	   		  isDeleted = devicesFile.delete();
    	   		  _logger.info("Deleted blobstore space-device file [ " + devicesFile.getAbsolutePath() + " ]");
    	   	  }
    	   	  // Logged as severe both when deletion fails and when the file did not exist.
    	   	  if (!isDeleted) {
    	   		  _logger.log(Level.SEVERE, "Failed to delete blobstore space-device file [ " + devicesFile.getAbsolutePath() + " ]");
    	   	  }
           }
       }
       
       try{ 
           // testInstance is null if setEnv failed before the test was instantiated.
           if(testInstance != null){
               _logger.fine("teardown...\n");               
               for( HsqlProcess process : testInstance.getHsqlProcesses() )
                 process.kill();
               _logger.fine("[done] teardown.\n");
           }
       }
       catch(Throwable t){
           _logger.log(Level.SEVERE, "[fail] teardown HSQL process." ,t);         
       }
       _logger.info("Test teardown completed.");
   }
   
   /**
    * Generates dump
    * 
    */   
    public void generateDump() {
    	// Thread dump first, then the test's own dump, then the forked spaces. A failing test dump
    	// is only logged, so the forked spaces are still dumped.
    	_logger.info(DumpUtils.dumpThreads(getTestUnit().getPermutation().getTestName()));
    	try
        {
            testInstance.generateDump();
        }
		catch( Exception e)
		{
			
			_logger.log(Level.WARNING, "failed to invoke internal test dump", e);
		}
        
    	
        remoteUrlSpaceConfigurerService.dumpAll();
    }  

    /**
     * Loads the test class .
     * Subclasses may override this method in order to load the class instance in different way, such as by using ByteCode engineering.
     * 
     * @param permutation - used to identify the test class, which is specified by the {@link Permutation#getTestClassName()}
     * @return the test class instance 
     * @throws ClassNotFoundException - can be thrown if the class could not be loaded for any reason
     */
    protected Class loadTestClass(final Permutation permutation) throws ClassNotFoundException {
    	return Class.forName(permutation.getTestClassName());
    }
    

    /**
     * builds the topology, loads the test class and passes the topology to it.
     * 
     * @param reggiePort
     * @throws Exception
     */
    protected void setupTopology(final int reggiePort) throws Exception {
    	
        final PermutationTestUnit testUnit = getTestUnit();
        final Permutation permutation = testUnit.getPermutation();
        // The returned value is not used.
        permutation.getTestName();
        final Class testClass = loadTestClass( permutation );

        final boolean isJUnit = JUnitUtils.isJUnitTest( testClass );
        //load the test instance
        testInstance = isJUnit ? new JUnitTestWrapper(testClass, permutation.getTestMethodName()) :
            (AbstractTest)testClass.newInstance();
               
        final String group  = LookupUtils.getGroups();                    
        // createPlatformTransactionManager reads this "group" property for the lookup groups of
        // JINI_TXN.
        System.setProperty("group", group );
        
        final InfrastructureParameters testParams = new InfrastructureParameters(testUnit, group, remoteUrlSpaceConfigurerService, embeddedTxnManager, reggiePort, tempLog);
        
        // Runs before the space is created, because it sets "hibernate.connection.url" and the
        // mirror URL that the spaces pick up.
        loadHsql(testInstance, permutation);   
        
        // With communication mode "none", no space is created and only setup is called.
        if( !testUnit.getPermutation().getCommunicationMode().isNone() ) {
        	if (testInstance instanceof IMapTest) {
            	initMapTest(testParams);
            } else {
            	initSpaceTest(testParams);
            }
        }
        else {
        	//do nothing - test does not require space
        	//the test instance can still use space through SpaceFinder if it has to
        }

        testInstance.setup(testParams);
    }


    
    /**
     * initializes the topology of the Space 
     * @param testParams
     * @throws Exception
     */
    private void initSpaceTest(final InfrastructureParameters testParams) throws Exception {
        final Permutation permutation = testParams.getPermutation();
        String spaceUrl = permutation.getSpaceUrl(); 
        // The test group is put into the URL so that lookup finds only this run's services.
        // FIND_TIMEOUT bounds how long the find may wait.
        spaceUrl = SpaceUrlUtils.setPropertyInUrl( spaceUrl, "groups" , testParams.getTestGroup() , false);
        spaceUrl = SpaceUrlUtils.setPropertyInUrl( spaceUrl, "timeout" , String.valueOf( FIND_TIMEOUT ) , false);
        
        //support for local cache
        if( permutation.getCommunicationMode().isRemote() && spaceUrl.contains("useLocalCache") ) {
            //build the space proxy with local cache
            testParams.set_useLocalCache( true );
            //but do not pass URL with local cache to client space finder to prevent DCache map creation
            spaceUrl = SpaceUrlUtils.deletePropertyFromUrl( spaceUrl, "useLocalCache" );
        }
        
        //TODO: set allow multiple mirrors otherwise backup cannot be created


        if( spaceUrl.contains("cluster_schema") && !spaceUrl.contains("&id=") && !spaceUrl.contains("&backupId=")) {
        	testParams.setSpaceProxies(lookupClusterMembers(spaceUrl, port));
        }
        else {
        	final SpaceURL url = SpaceURLParser.parseURL(spaceUrl);
        	final IJSpace spaceProxy = lookupSingleSpace(spaceUrl, url);
        	testParams.setSpace(spaceProxy);
        }

    	// The map is shared and filled as spaces load, so PIDs added later are also visible to the
    	// test.
    	testParams.setSpacesPids(spacesPids);
    	
        // A platform transaction manager is created only for IGigaSpace tests.
        if (testInstance instanceof IGigaSpace) {
        	testParams.setPlatformTransactionManager(createPlatformTransactionManager(platformTransactionManagerProperties, txnMgrType));
        }
    }
    
    
    /**
     * initializes the topology of the Map
     * @param testParams
     * @throws Exception
     */
    private void initMapTest(InfrastructureParameters testParams) throws Exception {
    	
        // testArgs[0] must be "true" or "false" in any case. testArgs[1] is read only when local
        // cache is on, and must then be PULL or PUSH.
        final int CACHE_ENABLED_ARG_INDEX = 0;
        final int CACHE_UPDATE_MODE_ARG_INDEX = 1;
        
        final Permutation permutation = testParams.getPermutation();
		final String[] testArgs = permutation.getTestArgs();
		String spaceUrl = permutation.getSpaceUrl();
		spaceUrl = SpaceUrlUtils.setPropertyInUrl(spaceUrl, "groups", testParams.getTestGroup(), false);
				
		String cacheMode = testArgs[CACHE_ENABLED_ARG_INDEX];
		
		if (!cacheMode.equalsIgnoreCase("true") && !cacheMode.equalsIgnoreCase("false")) {
			throw new IllegalArgumentException("useLocalCache mode should be true or false, actual: " + cacheMode);
		}
			
		boolean useLocalCache = Boolean.valueOf(cacheMode);
		testParams.set_useLocalCache(useLocalCache);
		// -1 means "no update mode". getDCacheMap rejects any other value when local cache is off.
		int updateMode = -1; 
		if (useLocalCache) {
			updateMode = getDcacheUpdateMode(testArgs[CACHE_UPDATE_MODE_ARG_INDEX]);
			testParams.set_updateMode(updateMode);	
		}
		
		SpaceURL spaceUrlObj = SpaceURLParser.parseURL(spaceUrl);
		Properties customProps = buildCustomProperties(spaceUrlObj);
		
		IMap map;
		IJSpace spaceProxy;
		
		// Get cache (IMap local / distributed replicated)
		if(permutation.getCommunicationMode().isRemote()) {
			// Only the parsed object gets the timeout. The string spaceUrl passed alongside does
			// not contain it.
			spaceUrlObj.setProperty("timeout", String.valueOf(FIND_TIMEOUT));
			spaceProxy = lookupSingleSpace(spaceUrl, spaceUrlObj);
			map = getDCacheMap(useLocalCache, updateMode, spaceProxy, testParams.getTestGroup());
		}
		else {
			if (useLocalCache) {
				// In embedded mode, local cache and update mode go into the URL that CacheFinder
				// resolves.
				spaceUrl = SpaceUrlUtils.setPropertyInUrl(spaceUrl, "useLocalCache",null, false);
				spaceUrl = SpaceUrlUtils.setPropertyInUrl(spaceUrl, "updateMode", String.valueOf(updateMode), false);
			}
			
			map = (IMap)CacheFinder.find(spaceUrl, customProps);
			spaceProxy = map.getMasterSpace();
		}
    	
		//In embedded mode the map and space point to the same instance
		//set both but the test only uses map
		testParams.setSpace(spaceProxy);
    	testParams.setSpacesPids(spacesPids);
		testParams.setMap(map);
    }
    
    private static IMap getDCacheMap(boolean useLocalCache, int updateMode, IJSpace space, String groups) throws FinderException {	
		// Builds a jini URL from the found space's container and space names, so the map connects
		// to that exact member.
		String dcacheProxyURL = "jini://*/"+ space.getContainerName() + "/" + space.getName(); 
		if (useLocalCache) {
			dcacheProxyURL = SpaceUrlUtils.setPropertyInUrl(dcacheProxyURL, "useLocalCache",null, false);
			dcacheProxyURL = SpaceUrlUtils.setPropertyInUrl(dcacheProxyURL, "updateMode", String.valueOf(updateMode), false);	
		}
		else { // no Space local cache, check we don't intend to use update mode
			if (updateMode != -1) {
				throw new IllegalArgumentException(" No local cache is used, expected value for updateMode is -1, actual " + updateMode);
			}
		}
		
		dcacheProxyURL = SpaceUrlUtils.setPropertyInUrl(dcacheProxyURL, "groups", groups, false);
		IMap map = (IMap)CacheFinder. find(dcacheProxyURL, null);
		
		if (useLocalCache) {
			// Versioning is turned on only for the local-cache map.
			map.setVersioned(true);
		}

        return map;
	}
		
	/**
	 * "PULL" gives 1 (update on pull) and "PUSH" gives 2 (push all updates), in any case. Any
	 * other value throws.
	 */
	private static int getDcacheUpdateMode(String updateMode)
	{
		// 1 = update on pull, 2 = push all updates
		if (updateMode.equalsIgnoreCase("PULL")) {
			return 1;
		} else if (updateMode.equalsIgnoreCase("PUSH")) {
			return 2;	
		}
		throw new IllegalArgumentException(" Invalid dcache update mode " + updateMode);
	}
	
    /**
     * In this method,  {@link IAbstractTest#runTest()} is invoked. 
     * This method should not be overridden so users will not change its behavior
     */
    public void execute() throws Exception {
    	if( _logger.isLoggable(Level.INFO) ) {
			// Measured from construction, so it covers all of setEnv and setup. For example, 4500
			// ms is logged as 4.5s.
			final long setupDuration = System.currentTimeMillis() - _createdAt;
            _logger.info( "Launching test (setup duration="+(setupDuration/1000.0)+"s)..." );
    	}
        // Run test
        testInstance.runTest();
    }
    


    
    /////////////////////////////////////////
    // testInstance and Spaces lookups

    /**
     * Loads an Embedded or Remote space, according to the given arguments in the testUnit
     * @param spaceFinderUrl user url to GS space. Used by client to find space 
     * @param url parsed space url, used to set the lookup attributes in Remote mode
     * @return
     * @throws Exception
     */
    private IJSpace lookupSingleSpace(String spaceFinderUrl, SpaceURL url) throws Exception {
        final Permutation permutation = getTestUnit().getPermutation();
        
        // The mode checks are independent: a later matching mode overwrites the proxy. The result
        // is null if no mode matches.
        IJSpace jspaceProxy = null;
        // Find Embedded space
        if (permutation.getCommunicationMode().isEmbedded() ) {
            
        	jspaceProxy = loadSingleSpace(spaceFinderUrl, permutation, 0 /*Hybrid, running number*/);
        }
        
        if (permutation.getCommunicationMode().isHybrid() ) {
            jspaceProxy = loadHybridSingleSpace(spaceFinderUrl , 0);
        }
        
        // Find Remote(process) space
        if (permutation.getCommunicationMode().isRemote() ) {

        	// Remote members are named "<space>_container" with id 0 and no backup suffix.
        	setLookupAttributes(url , 0 , 0);
        	jspaceProxy = forkSingleSpace(getMemberName(url), spaceFinderUrl, port , 0);
        }
        
        return jspaceProxy;
    }
    

    
 /**
  * @param spaceUrl - space url with user specifications
  * @param hibernatePort
  * @return
  * @throws Exception
  */
    private IJSpace[] lookupClusterMembers(final String spaceUrl, int hibernatePort) throws Exception {
        // The id=0 copy is used only for parsing. Members are loaded from the original spaceUrl
        // with their own id appended.
        final String tempSpaceUrl = SpaceUrlUtils.setPropertyInUrl(spaceUrl,"id",  "0", false);
        final SpaceURL url = SpaceURLParser.parseURL(tempSpaceUrl);
        // total_members is "partitions" or "partitions,backups". For example, "2,1" gives 2
        // partitions and 1 backup each, so 2*(1+1)=4 members. A missing property fails here.
        final String urlTotalMembers = (String)url.get("total_members");
        final int pos = urlTotalMembers.indexOf(',');
        final int partitions;
        final int backups;
        if (pos == -1) {
        	partitions = Integer.parseInt(urlTotalMembers);
        	backups = 0;
        }
        else {
        	partitions = Integer.parseInt(urlTotalMembers.substring(0, pos));
        	backups = Integer.parseInt(urlTotalMembers.substring(pos + 1));
        }
        final int totalMembers = partitions * (backups + 1);
        if( _logger.isLoggable( Level.INFO ) )
            _logger.info( "URL specifies cluster with  #" + totalMembers + "-members: ( #" + partitions + "-partitions, each with #" + backups + "-backup )" );
        
        
        final Permutation permutation = getTestUnit().getPermutation();
        IJSpace[] jspaceProxy = new IJSpace[totalMembers];
        // running number to mark application instance (partition \ backup \ singleSpace)
        int runningNumber = 0;
        // Array layout: primaries first at indexes 0..partitions-1, then all first backups, then
        // all second backups, and so on. Partition ids start at 1.
        for (int i=0; i<partitions; i++) {
            final int id = i + 1;
            if (permutation.getCommunicationMode().isEmbedded()) {
                if (_logger.isLoggable(Level.INFO))
                    _logger.info("Loading primary space...");
//@todo -> apply space conf in embedded mode after PersistencySpaceDataSource integration
                jspaceProxy[i] =  loadSingleSpace(spaceUrl + "&id=" + id, permutation, runningNumber);
            }
            if (permutation.getCommunicationMode().isHybrid()) {
            	if (_logger.isLoggable(Level.INFO))
					_logger.info("Loading primary space...");
				jspaceProxy[i] = loadHybridSingleSpace( spaceUrl + "&id=" + id, runningNumber);
            }
            if (permutation.getCommunicationMode().isRemote()) {
                final SpaceURL spaceUrlObj = url.clone();
                setLookupAttributes(spaceUrlObj, id, 0);
                final String spaceFinderUrl = spaceUrl + "&id=" + id;
                if (_logger.isLoggable(Level.INFO))
                    _logger.info("Lookup primary space " + spaceUrlObj );
                jspaceProxy[i] = forkSingleSpace(getMemberName(spaceUrlObj), spaceFinderUrl, hibernatePort, runningNumber);
                
                // Every forked primary or backup moves to the next HSQL port unless a central data
                // source is configured, so members do not share one connection URL.
                hibernatePort = increaseIfCentralDataSource(hibernatePort); // creating container for primary in a central DS --> increase port
            }
            
            // get first member from cluster (TODO: if needed, will change what test recieves here)
            jspaceProxy[i] = extractSingleProxy(jspaceProxy[i]);
            
            // Load RR backups
            //@todo -> get space topology from engine, and know if to expect backups + how many
            for (int j=0; j<backups; j++) {
            	int backup_id = j + 1;
                // For example, with 2 partitions, partition index 1 and backup 1 go to index
                // 1+2*1=3.
                int bidx = i + (partitions * backup_id);
                
                // running number to mark application instance (partition \ backup \ singleSpace)
                runningNumber += (j + 1);
                if (permutation.getCommunicationMode().isEmbedded() ) {
                	// local space (even if cluster is remote)
                	String backupSpaceFinderUrl = spaceUrl + "&id=" + id + "&backup_id=" + backup_id;
                	if (_logger.isLoggable(Level.INFO))
						_logger.info("Loading backup space...");
                	// @todo -> apply space conf in embedded mode after PersistencySpaceDataSource integration
                	jspaceProxy[bidx] =  loadSingleSpace(backupSpaceFinderUrl, permutation, runningNumber);

                }
                if (permutation.getCommunicationMode().isHybrid()) {
            		// local space (even if cluster is remote)
            		String backupSpaceFinderUrl = spaceUrl + "&id=" + id + "&backup_id=" + backup_id;
                	if (_logger.isLoggable(Level.INFO))
						_logger.info("Loading backup space...");
            		jspaceProxy[bidx] =  loadHybridSingleSpace( backupSpaceFinderUrl, runningNumber);
                }
                if (permutation.getCommunicationMode().isRemote()) {
                    final SpaceURL spaceUrlObj = url.clone();
                    setLookupAttributes(spaceUrlObj, id, backup_id);
                    String backupSpaceFinderUrl = spaceUrl + "&id=" + id + "&backup_id=" + backup_id;
                    
                    if (_logger.isLoggable(Level.INFO))
                        _logger.info("Lookup backup space " + spaceUrlObj ); 
                    jspaceProxy[bidx] = forkSingleSpace(getMemberName(spaceUrlObj), backupSpaceFinderUrl, hibernatePort, runningNumber);
                    hibernatePort = increaseIfCentralDataSource(hibernatePort);
                }
                
                // get first member from cluster (TODO: if needed, will change what test recieves here)
                // (in remote mode, this will perform nothing.
                // TODO: will be changed to return all cluster members)
                jspaceProxy[bidx] = extractSingleProxy(jspaceProxy[bidx]);
            }
            
            runningNumber++; // increase running number for the next partition
        }

        return jspaceProxy;
    }

    /**
     * return a new port, in case we set the add multiply factor.
     * this will ensure that each backup space will get a unique 
     * port, and several backups in the same machine - will not 
     * hold the same Hibernate connection-url and so, hurt perf.
     * 
     * @return port + 1 or just port 
     */
    private int increaseIfCentralDataSource(final int port) {
   
    	// Only the value "true" of "cluster-config.cache-loader.central-data-source" keeps the
    	// port. A missing key or any other value advances it by one.
    	final TestUnitConfiguration config = getTestUnit().getConfig();
    	boolean central = false;
    	if(config.getSpaceProperties().containsKey( "cluster-config.cache-loader.central-data-source" ) )
    		central = Boolean.parseBoolean((String)config.getSpaceProperties().get("cluster-config.cache-loader.central-data-source"));
    	
    	if(!central)
    		return port + 1;
    	else
    		return port;
    }
    
    
 /**
     * Forks a process container with space instance according to given parameters.
     * This method expects the url to be in Embedded schema. 
     * If Remote schema is needed, then the launcher should be called with parameter ("remote")
     *  
     * @param memberName - name of the forked space member
     * @param embeddedSpaceURL  - custom space url to load in Embedded mode. 
     * This property is relevant only in Remote mode and might contain some corrective properties needed by fork mechanism
     * @param hibernatePort
     * @param runningNumber - running number of the space instance
     * @return remote space proxy
     * @throws Exception
     */
	private IJSpace forkSingleSpace(String memberName, String embeddedSpaceURL, int hibernatePort, int runningNumber) throws Exception {
        // The member gets a unique JNDI name under "java:" built from this host and an anonymous
        // port. Each forked member gets its own blobstore folder, keyed by the running number,
        // under the test dir.
        final TestUnitConfiguration config = getTestUnit().getConfig();
        
        if( _logger.isLoggable( Level.INFO ) )
            _logger.info( "forking space member ["+memberName+"]\n" );
        File spaceLogDir = new File( config.getTestDirPath() + "/space-logs" );
        spaceLogDir.mkdir();
        

        /*
         * HACK: We set the space runninng in Remote JVM to have highly available notify container to
         * prevent the goldspike lock. The way is to set in the custom url of the forked space the java:comp jndi name. 
         * however, since the java:comp jndi is not knowing on our platform, we simply set it to the PING address of the remote VM.
         * Each Remote VM will have its own PING that is different from others.
         * So, when the grang try to lookup the notify container from within the Remote space, it takes the java:comp name we set
         * and send a ping to the Remote VM to get another portion of the java:comp jndi. Since this "ping" returns by its JNDI \ JMX port. 
         * So  we make sure its open. 
         */ 
        SpaceURL embSpaceURLObj = SpaceURLParser.parseURL(embeddedSpaceURL); 
        // Each call asks for a new anonymous port, so every forked member gets a different
        // address.
        String jndiURL 			= BootUtil.getHostAddress() + ":" + BootUtil.getAnonymousPort();
        embSpaceURLObj.setPropertiesPrefix("java:", jndiURL, ".", embSpaceURLObj.getSpaceName());	   
        embeddedSpaceURL = embSpaceURLObj.getURL();
        
        Properties customProperties = buildCustomProperties(embSpaceURLObj);
        
        /* HACK: Setting 'blobstore.volume.dir' to be different value than default system's temp folder
        *        Since BlobStore storage key is not sensitive (difference is only in paths) => 
        *        Fork mechanism might encounter an error in case parallel tests are running
        */ 
         customProperties.setProperty("blobstore.volume.dir",  getTestUnit().getConfig().getTestDirPath() + File.separator + "blobstore" + runningNumber);
         customProperties.setProperty("com.gs.blobstore-devices",  getTestUnit().getConfig().getTestDirPath() + File.separator + "devices");

         
        final RemoteUrlSpaceConfigurer configurer = new RemoteUrlSpaceConfigurer( config );
		if( serverLoggingLevels != null )
        	configurer.appendJvmArgs( serverLoggingLevels );	
        // A null argument is passed when IDE debugging is off or this member is not a debug
        // target.
        configurer.appendJvmArgs(getDebugJVMArg(memberName)); //@todo -> think about process
        // 0 means no HSQL port, so the forked JVM gets no hibernate URL.
        if( hibernatePort != 0 )
        	configurer.setProp("hibernate.connection.url", "jdbc:hsqldb:hsql://localhost:"+String.valueOf(hibernatePort));
        configurer.setOutputStreamFileName(getOutputStreamFileName(config.getTestDirPath(), memberName));

        final RemoteSpaceResult result = remoteUrlSpaceConfigurerService.fork( configurer, embeddedSpaceURL, customProperties );
        // The PID is stored under the member name reported by the returned proxy, not the
        // requested memberName.
        spacesPids.put(extractMemberName(result.getSpaceProxy()), result.getPid());
        return result.getSpaceProxy();
    }    

	/**
	 * Returns the debug JVM config only when "tgrid.ide.debug.enabled" is true and the member name
	 * is a substring of "tgrid.ide.debug.targets".
	 */
	private static String getDebugJVMArg(String member)
	{
		if (!Boolean.getBoolean("tgrid.ide.debug.enabled"))
		{
			return null;
		}
		
		final String debugTargets = System.getProperty("tgrid.ide.debug.targets");
		if (debugTargets.contains(member))
		{
			return System.getProperty("tgrid.ide.debug.config");
		}
		
		return null;
	}

	/**
	 * Returns null in IDE mode. Otherwise ':' is replaced so the name is valid as a file name, for
	 * example "c1:s" becomes "space-logs/c1-s.log".
	 */
	private static String getOutputStreamFileName(String testDirPath, String member)
	{
		if (Boolean.getBoolean("tgrid.ide.enabled"))
		{
			return null;
		}
		
		String fileName = testDirPath + "/" + "space-logs" + "/" + member.replace(":", "-") + ".log";
		return fileName;
	}

	
 /**
     * @param spaceFinderUrl user provided space URL
     * @param permutation - permutation whose communication mode the space is loaded in. 
     * All remote modes will be treated as Embedded here (cases that are not embedded cannot be treated by this method) 
     * @param runningNumber - running number of the space instance
     * @return 
     * @throws Exception
     */
    private IJSpace loadSingleSpace(final String spaceFinderUrl, final Permutation permutation, final int runningNumber) throws Exception {
    	//User can start his own LUS - search 'startLookupService' method for more info
    	
        SpaceURL spaceFinderUrlObj = SpaceURLParser.parseURL(spaceFinderUrl);
               
        // The embedded lookup service flag is turned off while the space loads and turned back on
        // afterward. If getSpace throws, the flag stays "false".
        if (permutation.getCommunicationMode().isEmbedded()) {
            System.setProperty("com.gs.start-embedded-lus","false");
        }

        final Properties customProperties = buildCustomProperties(spaceFinderUrlObj);
        
        // @todo -> apply space conf in embedded mode after PersistencySpaceDataSource integration
        /*
       	 * HACK: Setting 'blobstore.volume.dir' to be different value than default system's temp folder
    	 *        Since BlobStore storage key is not sensitive (difference is only in paths) => 
    	 *        Fork mechanism might encounter an error in case parallel tests are running
    	 */ 
       customProperties.setProperty("blobstore.volume.dir",  getTestUnit().getConfig().getTestDirPath() + File.separator + "blobstore" + runningNumber);
       customProperties.setProperty("com.gs.blobstore-devices",  getTestUnit().getConfig().getTestDirPath() + File.separator + "devices");
      
       if( _logger.isLoggable( Level.INFO ) )
           _logger.info( "Loading space with url " + spaceFinderUrl + " " +
           					"[custom-properties: " + customProperties + "]");
  
      /*
        * Do NOT use a SpaceFinder.Find(spaceUrl, props) here;
        * the space is loaded through a local configurer process instead.
        */
        
        final RemoteUrlSpaceConfigurerProcess localConfigurer = new RemoteUrlSpaceConfigurerProcess();
        final RemoteSpaceResult result = localConfigurer.getSpace( spaceFinderUrl, customProperties );
        
        if (permutation.getCommunicationMode().isEmbedded()) {
            System.setProperty("com.gs.start-embedded-lus","true");
        }
        
        //save the pid
        spacesPids.put(getMemberName(spaceFinderUrlObj), result.getPid());
        
        return result.getSpaceProxy();
    }
    
    
    /**
     *   
     * @param spaceFinderUrl - user provided space URL
     * @return - hybrid space proxy
     * @throws Exception
     */
    // @todo join loadSingleSpace + loadHybridSingleSpace
    private IJSpace loadHybridSingleSpace(final String spaceFinderUrl, final int runningNumber) throws Exception {

    	SpaceURL spaceFinderUrlObj = SpaceURLParser.parseURL(spaceFinderUrl);
        
        Properties customProperties = buildCustomProperties(spaceFinderUrlObj);
        
        // @todo -> apply space conf in embedded mode after PersistencySpaceDataSource integration
		 /* HACK: Setting 'blobstore.volume.dir' to be different value than default system's temp folder
  		  *        Since BlobStore storage key is not sensitive (difference is only in paths) => 
  		  *        Fork mechanism might encounter an error in case parallel tests are running
  		  */ 
        customProperties.setProperty("blobstore.volume.dir",  getTestUnit().getConfig().getTestDirPath() + File.separator + "blobstore" + runningNumber);
        customProperties.setProperty("com.gs.blobstore-devices",  getTestUnit().getConfig().getTestDirPath() + File.separator + "devices");

        if( _logger.isLoggable( Level.INFO ) ) {
        	 _logger.info( "\n Space member: ["+ getMemberName(spaceFinderUrlObj)+ "]"                        +
                           "\n Loading member with url: " + spaceFinderUrl 									 +
                           "\n with custom properties: " + customProperties + "\n"
                  );
        }

        final RemoteUrlSpaceConfigurerProcess localConfigurer = new RemoteUrlSpaceConfigurerProcess();
        final RemoteSpaceResult result = localConfigurer.getSpace( spaceFinderUrl, customProperties );
        
        // The finder lookup runs twice, the second time on the proxy the first returned.
        IJSpace retSpace = SpaceUtils.findIJSpaceWithFinderURL(result.getSpaceProxy());
        
        spacesPids.put(getMemberName(spaceFinderUrlObj), result.getPid());
        
        return SpaceUtils.findIJSpaceWithFinderURL(retSpace);
    }
    
   
    /**
     * Keys without '@' apply to every member. A key "container1@x" applies only to container1, as
     * "x". URL custom properties are added last, so they override both. The cloned configuration
     * keys must be Strings.
     */
    private Properties buildCustomProperties(final SpaceURL spaceFinderUrlObj) {
        // Add space props to custom props
        Properties props = (  (Properties)(getTestUnit().getConfig().getSpaceProperties().clone())  );
        String containerName = extractContainerName(spaceFinderUrlObj);

        Properties spaceProps = new Properties();
        for(Iterator it = props.keySet().iterator(); it.hasNext(); )
        {
            String tmpProp =(String) it.next();
            if (!tmpProp.contains("@")) { //Global prop
                spaceProps.put(tmpProp, props.getProperty(tmpProp));
                continue;
            }
            else { //Local prop
                if (tmpProp.startsWith(containerName + "@") )
                {
                    int index = tmpProp.indexOf("@");
                    spaceProps.put(tmpProp.substring(index + 1 ), props.getProperty(tmpProp));
                }
            }
        }
        
        final Properties customProps = spaceFinderUrlObj.getCustomProperties();
        if( customProps != null )
            spaceProps.putAll(customProps);
        
        return spaceProps;
    }
    
    
    /**
     * Extract from the url member's container name
     *  
     * i.e. from url = {local:container1:space}
     * result = container1 
     * @param spaceUrl
     * @return
     */
    private String extractContainerName(SpaceURL spaceUrl) {
    	
    	String spaceName = spaceUrl.getMemberName();
    	int index = spaceName.indexOf(":");
    	// The member name must contain ':'. Otherwise indexOf returns -1 and substring throws.
    	return spaceName.substring(0, index);
        }
    
    
    
    /**
     * For example, space "s" with id 2 and backup 1 gives container "s_container2_1". An id of 0
     * gives "s_container", and a backup of 0 adds no suffix.
     */
    private void setLookupAttributes(final SpaceURL spaceUrlObj, final int id, final int backup_id){
        
        final String SEPERATOR = "_";
        final String CONTAINER = "_container";
        
        final String spaceName = spaceUrlObj.getSpaceName();
        String containerName = spaceName + CONTAINER; 
        
        if (id!=0)
        	containerName += id;
        if (backup_id!=0)
        	containerName += SEPERATOR + backup_id;
                
        spaceUrlObj.setPropertiesPrefix("jini:", "*", containerName , spaceName);   
    }

    private String getMemberName(SpaceURL spaceUrlObj) {
        return spaceUrlObj.getContainerName() + ":" + spaceUrlObj.getSpaceName();
    }
    

    private IJSpace extractSingleProxy(IJSpace clusterProxy) throws Exception {
        
        // Throws ClassCastException if the proxy is not an ISpaceProxy. A non-clustered proxy is
        // returned unchanged.
        if (!( (ISpaceProxy)clusterProxy ).isClustered())
            return clusterProxy;
        
        return clusterProxy.getDirectProxy().getNonClusteredProxy();        
    }
    

    /**
     * @return the testInstance that is executed in this test
     */
    protected IAbstractTest getTestInstance() {
        return testInstance;
    }

    // @todo refactor this part of code
    private String extractTxnMgrType(String arg) {
    	// For example, "JINI_TXN{defaultTimeout=5}" gives "JINI_TXN", and an argument without '{'
    	// is returned trimmed as it is. Any other type that has braces becomes NO_TXN.
    	arg = arg.trim();
    	int index = arg.indexOf('{');
    	if (index == -1) {
    		return arg;
    	}

    	String typeName = arg.substring(0, index);

    	if(!typeName.equals(IAbstractTest.TransactionManagerType.JINI_EMBEDDED_TXN.name()) && !typeName.equals(IAbstractTest.TransactionManagerType.JINI_TXN.name())) {
    		// only JINI_TXN and JINI_EMBEDDED_TXN should have properties
    		return IAbstractTest.TransactionManagerType.NO_TXN.name();
    	}
    	
    	return typeName;
    }
    
    private Properties extractTxnMgrProperties(String arg) {
    	arg = arg.trim();
        // Reads the text between the first '{' and the first '}', split on ','. For example,
        // "{a=1,b=2}" gives a=1 and b=2. A '{' without a later '}' makes substring throw.
        final int start = arg.indexOf('{');
        final int end = arg.indexOf('}');
        if (start == -1) {
        	return new Properties();
        }
        
        String propertiesText = arg.substring(start+1, end);		            	

        // replace with java.util.Properties.load(String s)
    	StringTokenizer tokens = new StringTokenizer(propertiesText, ",", false);

    	return intoProperties(tokens);
    }
    
    private static Properties intoProperties(StringTokenizer tokens) {
    	final int KEY = 0;
        final int VALUE = 1;
        String [] keyValue = new String[2];
         
        Properties props = new Properties();
        while (tokens.hasMoreTokens()) {
            try {
                String arg = tokens.nextToken();
                // The split is at the first '=', so a value may itself contain '='. A token
                // without '=' makes substring throw, which is rethrown as
                // IllegalArgumentException.
                keyValue[KEY]  = arg.substring(0, arg.indexOf('='));
                keyValue[VALUE] = arg.substring(arg.indexOf('=') + 1, arg.length());
                props.put(keyValue[KEY], keyValue[VALUE]);
            }
            catch (Exception ex) {
                throw new IllegalArgumentException("Expected key-value pair as parameter. Failed to convert: " + tokens, ex);
            }
        }
        
        return props;
    }
    
    /**
     * 
     * @param txnMgrProperties attributes to set on the transaction manager configurer
     * @param transactionManagerType type of the transaction manager to create
     * @return a platform transaction manager according to transactionManagerType and txnMgrProperties
     */
    
    private PlatformTransactionManager createPlatformTransactionManager(Properties txnMgrProperties, IAbstractTest.TransactionManagerType transactionManagerType ) {
    	
    	// Null or NO_TXN means the test gets no platform transaction manager.
    	if((transactionManagerType == null)||(transactionManagerType == IAbstractTest.TransactionManagerType.NO_TXN)) {
    		return null;
    	}
    	
    	//creates a map of all possible values and their corresponding types of the txn manager attributes so they can be parsed accordingly    	
    	final Map<String,Class> types = new HashMap<String, Class>();
    	// "types" holds each setter's parameter type. "values" holds the class whose String
    	// constructor builds the argument, so "defaultTimeout=5" calls defaultTimeout(int) with
    	// Integer.valueOf-like conversion from "5". A key missing from both maps fails and is
    	// wrapped in a RuntimeException.
    	types.put("defaultTimeout", Integer.TYPE);
    	types.put("lookupGroups", String.class);
    	types.put("commitTimeout", Long.TYPE);
    	types.put("leaseRenewalConfig", TransactionLeaseRenewalConfig.class);
    	types.put("lookupLocators", String.class);
    	types.put("lookupTimeout", Long.TYPE);
    	types.put("commitTimeout", Long.TYPE);
    	types.put("rollbackTimeout", Long.class);
        types.put("transactionManagerName", String.class);
    	
        final Map<String,Class> values = new HashMap<String, Class>();
    	values.put("defaultTimeout", Integer.class);
    	values.put("lookupGroups", String.class);
    	values.put("commitTimeout", Long.class);
    	values.put("leaseRenewalConfig", TransactionLeaseRenewalConfig.class);
    	values.put("lookupLocators", String.class);
    	values.put("lookupTimeout", Long.class);
    	values.put("commitTimeout", Long.class);
    	values.put("rollbackTimeout", Long.class);
        values.put("transactionManagerName", String.class);
    	    	
    	try {
	    	switch (transactionManagerType) {
	    	
	    	    	
	    	case JINI_TXN: 
	    		//when creating a jini txn manager with 'lookupGroups' all arguments are added by reflection
	    		LookupJiniTxManagerConfigurer lookupJiniTxManagerConfigurer = new LookupJiniTxManagerConfigurer();
	    		for(String key : txnMgrProperties.stringPropertyNames()) {
	    			// getDeclaredMethod finds only methods declared on the configurer class
	    			// itself. The embedded branch below uses getMethod, which also finds inherited
	    			// public methods.
	    			Method myMethod = lookupJiniTxManagerConfigurer.getClass().getDeclaredMethod(key, types.get(key));
	    			myMethod.invoke(lookupJiniTxManagerConfigurer, values.get(key).getConstructor(String.class).newInstance(txnMgrProperties.getProperty(key)));
	    		}   	    			
	    		
	    		// The lookup groups are always overwritten with the "group" property set in
	    		// setupTopology.
	    		this.platformTransactionManager = lookupJiniTxManagerConfigurer.lookupGroups(new String[]{System.getProperty("group")}).transactionManager();
	    		break;
	    	
	    	case JINI_EMBEDDED_TXN: 
	    		//when creating an embedded jini txn manager all arguments are added by reflection
	    		DistributedJiniTxManagerConfigurer distributedJiniTxManagerConfigurer = new DistributedJiniTxManagerConfigurer();
	    		for(String key : txnMgrProperties.stringPropertyNames()) {
	    			Method myMethod = distributedJiniTxManagerConfigurer.getClass().getMethod(key, types.get(key));
                    myMethod.invoke(distributedJiniTxManagerConfigurer, values.get(key).getConstructor(String.class).newInstance(txnMgrProperties.getProperty(key)));
	    		}   	    			
	    		
	    		this.platformTransactionManager = distributedJiniTxManagerConfigurer.transactionManager();
	    		break;
	    	
	    	case NO_TXN: 
	    		this.platformTransactionManager = null;
	    		break;
	    	
	    	default:
	    		this.platformTransactionManager = null;
	    	}
	    	
	    	return this.platformTransactionManager;
    	}
    	catch (Exception e) {
    		throw new RuntimeException("Failed to create transaction manager", e);
    	}
    }
    

    /**
     * The member name is taken from the space proxy's own URL.
     */
    public static String extractMemberName(IJSpace space) { 
    	return space.getURL().getMemberName();
    }

}
