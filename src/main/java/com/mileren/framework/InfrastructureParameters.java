/*
 * Mutable holder of what a test's setup reads: space and map handles, cluster shape, lookup
 * groups, protocol, object flavour, permutation, transaction managers and space process ids. The
 * permutation constructor derives the URL, protocol and flavour from a PermutationTestUnit, while
 * the two deprecated constructors take such values directly. Other values are filled in later
 * through setters, and nothing here synchronizes access.
 */
package com.mileren.framework;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurerService;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.j_spaces.core.IJSpace;
import com.j_spaces.kernel.log.Log;
import com.j_spaces.map.IMap;

import java.util.Map;

import net.jini.admin.Administrable;

import org.springframework.transaction.PlatformTransactionManager;

public class InfrastructureParameters
{
    /**
     * Set only by the permutation constructor; null under both deprecated ones.
     */
    private Log _logger;

    private IJSpace _space;
    private IMap _map;

    /**
     * Set only by the first deprecated constructor or setTestArgs; the permutation constructor
     * leaves it null, though it reads the flavour from the permutation's own test arguments.
     */
    private String [] _testArgs;

    /**
     * Taken from the permutation or from the second deprecated constructor's embeddedURL;
     * otherwise null.
     */
    private String _embURL;

    // Primary spaces in cluster
    private int _numOfPrimarySpaces = 1;

    // Backup spaces per primary
    private int _numOfBackupSpaces;

    private String _testGroup;
    private String _frameworkGroup;
    /**
     * Final; under a permutation it is the communication mode's constant name in lower case.
     */
    private final String _protocolName;
    private boolean _useLocalCache;
    /**
     * Stays -1 until set_updateMode is called; nothing here checks the value's range.
     */
    private int _updateMode = -1; //by default

    /**
     * Final, and null when the permutation's first test argument names no Factory.Type; building a
     * Factory from that null type throws IllegalArgumentException.
     */
    private final Factory.Type _objectType;
    private IJSpace[] _proxies;

    /**
     * Null under both deprecated constructors, so getPermutation can return null.
     */
    private final Permutation _permutation;
    private ITestUnit _testUnit;

    private RemoteUrlSpaceConfigurerService _remoteUrlSpaceConfigurerService;

    private Administrable embeddedTxnManager;

    private PlatformTransactionManager platformTransactionManager;

    /**
     * Null until setSpacesPids is called.
     */
    private Map<String, Integer> spacesPids;
    
    /**
     * Zero unless passed to the permutation constructor.
     */
    private int _reggiePort;

    /**
     * @deprecated Use {@link InfrastructureParameters#InfrastructureParameters(PermutationTestUnit, String,
     *             RemoteUrlSpaceConfigurerService, Administrable, int, Log)}
     */
    @Deprecated
    public InfrastructureParameters(String[] testArgs,
                                    int numOfPrimarySpaces,
                                    int numOfBackupSpaces,
                                    String testGroup,
                                    String frameworkGroup,
                                    String protocolName,
                                    Factory.Type objectType )
    {
        // Only this constructor and setNumOfPrimarySpaces set the cluster shape; space, URL,
        // logger and test unit stay null.
        _testArgs = testArgs;
        _numOfPrimarySpaces = numOfPrimarySpaces;
        _numOfBackupSpaces = numOfBackupSpaces;
        
        _testGroup = testGroup;
        _frameworkGroup = frameworkGroup;
        _protocolName = protocolName;
        _objectType = objectType;
        _permutation = null;
    }

    /**
     * @deprecated Use {@link InfrastructureParameters#InfrastructureParameters(PermutationTestUnit,
     *             String, RemoteUrlSpaceConfigurerService, Administrable, int, Log)}
     */
    @Deprecated
    public InfrastructureParameters( IJSpace space, String embeddedURL, String testGroup, String frameworkGroup, String protocolName, Factory.Type objectType )
    {
        // Cluster shape keeps its defaults here, one primary and no backups, so getClusterSize
        // gives 1.
        _space = space;
        _embURL = embeddedURL;
        _testGroup = testGroup;
        _frameworkGroup = frameworkGroup;
        _protocolName = protocolName;
        _objectType = objectType;
        _permutation = null;
    }

    public InfrastructureParameters(PermutationTestUnit testUnit, String testGroup,
            RemoteUrlSpaceConfigurerService remoteUrlSpaceConfigurerService,
            Administrable embeddedTxnManager, int reggiePort, Log logger)
    {
        // The unit and its permutation are both dereferenced at once, so neither may be null;
        // primary and backup counts keep their defaults of one and zero.
        _testUnit = testUnit;
        _permutation = testUnit.getPermutation();
        _embURL = _permutation.getSpaceUrl();

        _testGroup = testGroup;
        // Both groups start equal; setFrameworkGroup can later make them differ.
        _frameworkGroup = testGroup;
        _protocolName = _permutation.getCommunicationMode().name().toLowerCase();
        // Parsed by getFactoryType, so an unknown or missing first argument leaves the flavour
        // null instead of failing here.
        _objectType = Factory.Type.getFactoryType( _permutation.getTestArgs() );
        _remoteUrlSpaceConfigurerService = remoteUrlSpaceConfigurerService;
        this.embeddedTxnManager = embeddedTxnManager;
        _reggiePort = reggiePort;
        _logger = logger;

    }

    public void setSpaceProxies( IJSpace[] proxies )
    {
        // Stores the caller's array itself, not a copy, so later changes to it show through
        // get_proxies.
        _proxies = proxies;
    }

    public String getFrameworkGroup()
    {
        return _frameworkGroup;
    }

    public void setFrameworkGroup( String frameworkGroup )
    {
        _frameworkGroup = frameworkGroup;
    }

    public int getNumOfPrimarySpaces()
    {
        return _numOfPrimarySpaces;
    }

    public int getNumOfBackupSpaces()
    {
        return _numOfBackupSpaces;
    }
    
    public int getClusterSize()
    {
    	// Each primary counts once together with its backups: 2 primaries with 1 backup each give
    	// 2*(1+1)=4, and with 0 backups the result is just 2. A negative backup count also takes
    	// the second branch.
    	return _numOfBackupSpaces > 0 ?  _numOfPrimarySpaces*(_numOfBackupSpaces+1) : _numOfPrimarySpaces;
    }

    public void setNumOfPrimarySpaces( int numOfPrimarySpaces )
    {
        _numOfPrimarySpaces = numOfPrimarySpaces;
    }

    public String []getTestArgs()
    {
        return _testArgs;
    }

    public void setTestArgs( String[] testArgs )
    {
        _testArgs = testArgs;
    }

    public String getTestGroup()
    {
        return _testGroup;
    }

    public void setTestGroup( String testGroup )
    {
        _testGroup = testGroup;
    }


    public IJSpace getSpace()
    {
        return _space;
    }

    public void setSpace( IJSpace space )
    {
        _space = space;
    }

	public IMap getMap()
    {
        return _map;
    }

    public void setMap( IMap map )
    {
        _map = map;
    }

    public String get_embURL()
    {
        return _embURL;
    }

    public String get_protocolName()
    {
        return _protocolName;
    }

    /**
     * Takes a boxed Boolean and unboxes it, so passing null throws NullPointerException.
     */
    public void set_useLocalCache(Boolean useLocalCache) {
        _useLocalCache = useLocalCache;
    }

    public boolean get_useLocalCache() {
        return _useLocalCache;
    }

    public void set_updateMode(int updateMode){
        _updateMode = updateMode;
    }

    public int get_updateMode(){
        return _updateMode;
    }

    public Factory.Type get_objectType()
    {
        return _objectType;
    }

    public RemoteUrlSpaceConfigurerService getRemoteUrlSpaceConfigurerService() {
        return _remoteUrlSpaceConfigurerService;
    }

    public IJSpace[] get_proxies()
    {
        return _proxies;
    }

    public Permutation getPermutation()
    {
        return _permutation;
    }

    public ITestUnit getTestUnit() {
        return _testUnit;
    }

    public Administrable getEmbeddedTxnManager() {
        return embeddedTxnManager;
    }

    public void setPlatformTransactionManager( PlatformTransactionManager platformTransactionManager )
    {
        this.platformTransactionManager = platformTransactionManager;
    }

    public PlatformTransactionManager getPlatformTransactionManager()
    {
        return platformTransactionManager;
    }

    public Map<String, Integer> getSpacesPids() {
        return spacesPids;
    }

    public void setSpacesPids(Map<String, Integer> spacesPids) {
        this.spacesPids = spacesPids;
    }

    public int getReggiePort() {
        return _reggiePort;
    }

    public Log getLogger() {
        return _logger;
    }
}
