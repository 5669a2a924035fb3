/*
 * Base class that test classes extend to get a space, a cluster layout and helper calls. setup
 * copies the InfrastructureParameters into fields. When member proxies are supplied, initCluster
 * builds parallel per-member arrays indexed by getMemberIndex, and initClusterParameters derives
 * the partition counts from the first member's URL. runTest calls beforeTestRun, which waits for
 * replication to connect, then dispatches to whichever test interface the subclass implements.
 * createSpace and destroySpace keep m_JSpaceProxy, m_clusterMember, m_activeSpaces and spacesPids
 * in step, and every lifecycle call demands the tgrid.enabled system property.
 */
package com.mileren.framework;

import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.cluster.replication.MirrorServiceConfig;
import com.mileren.framework.tgrid.JiniServiceStarter;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteSpaceResult;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurerProcess;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurerService;
import com.mileren.framework.tgrid.util.DumpUtils;
import com.mileren.framework.tgrid.util.SpaceUrlUtils;
import com.mileren.framework.tgrid.util.SpaceUtils;
import com.mileren.internal.metadata.SpaceTypeInfoRepository;
import com.mileren.tgrid.client.executor.IRemoteDumpProvider;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.j_spaces.core.DestroyedFailedException;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.admin.IInternalRemoteJSpaceAdmin;
import com.j_spaces.core.admin.IRemoteJSpaceAdmin;
import com.j_spaces.core.admin.StatisticsAdmin;
import com.j_spaces.core.client.FinderException;
import com.j_spaces.core.client.SpaceFinder;
import com.j_spaces.core.client.SpaceURL;
import com.j_spaces.core.client.SpaceURLParser;
import com.j_spaces.core.cluster.ClusterPolicy;
import com.j_spaces.kernel.JSpaceUtilities;
import com.j_spaces.kernel.log.Log;
import com.j_spaces.map.IMap;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jini.admin.Administrable;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.openspaces.core.space.cache.LocalCacheSpaceConfigurer;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * This is the base class which must be inherited by all test applications. It contains common test
 * methods so the developer doesn't need to implement them in the inherited tested class. Also it
 * does test property check.
 */
public class SimplicityAbstractTest extends AbstractTest implements IRemoteDumpProvider {

    public static final String TEST_PREFIX = "Test";
    public static final String MSG_ERROR_EXP_RESULT = "Unexpected result";
    public static final String MSG_ERROR_NOT_PROPER_ARGS = "Not proper test arguments!";
    public static final String JDBC_CON_URL_PREFIX = "jdbc:mileren:url:jini://*/*/";
    public static final String ALIAS_PROXY_DCACHE_1 = "DCache(1)";
    public static final String ALIAS_PROXY_DCACHE_2 = "DCache(2)";
    public static final String ALIAS_PROXY_REMOTE = "Remote";

    /**
     * createSpace() and destroySpace() compare these protocol names to getProtocolName ignoring
     * case. The per-member create and destroy methods only test for hybrid and treat every other
     * protocol as remote.
     */
    public static final String EMBEDDED_PROTOCOL = "embedded";
    public static final String HYBRID_PROTOCOL = "hybrid";
    public static final String REMOTE_PROTOCOL = "remote";
    /**
     * Assigned in setup and again in initCluster, then handed to GigaSpaceConfigurer in runTest.
     */
    protected PlatformTransactionManager platformTransactionManager;
    /**
     * Read only by waitTillReplicationConnected, which throws once its summed polling time passes
     * 60000 ms.
     */
    final long REPLICATION_TIMEOUT = 60 * 1000;
    final long ELECTION_TIMEOUT = 60 * 1000;
    /**
     * When null, say writes to stdout or stderr. Otherwise a message prints only if the logger's
     * detail and severity levels pass the checks in say.
     */
    public Log m_logger;

    protected static boolean _pojo = false;

    /**
     * The proxy returned by getSpace. setup can wrap it in a local cache, initCluster replaces it
     * with member 0's clustered proxy, and createSpace() and setSpace also replace it.
     */
    private IJSpace m_space;
    private String m_embSpaceURL;
    /**
     * One entry per cluster member, in the order given by getMemberIndex. createSpace(int,int)
     * replaces an entry with a non-clustered direct proxy. destroySpace keeps the entry, so the
     * member name and URL can be used again for a re-create.
     */
    protected IJSpace[] m_JSpaceProxy;
    /**
     * Non-null only when setup received proxies. runTest uses this to choose a clustered
     * GigaSpace.
     */
    private IJSpace[] m_ClusterProxy;
    /**
     * "container:name" strings used in log messages. destroySpace sets an entry to null, and
     * createSpace refills it.
     */
    private String[] m_clusterMember;
    private String[] m_spaceUrls;
    /**
     * Liveness flag per member. createSpace(int,int) refuses to start a member whose flag is true,
     * and destroySpace only kills members whose flag is true.
     */
    private Boolean[] m_activeSpaces;
    private String m_group;
    private String m_frameworkGroup;
    private String m_protocol;
    private boolean m_useLocalCache = false;
    private int m_updateMode = -1;
    protected Administrable embeddedTxnManager;
    private IMap m_map;

    public enum PojoType {GS_XML, ANNOTATION}

    public Factory.Type objectType = null;

    public Permutation permutation;
    public ITestUnit testUnit;
    protected RemoteUrlSpaceConfigurerService remoteUrlSpaceConfigurerService;
    /**
     * These four counts are filled only by initClusterParameters and stay 0 outside cluster mode.
     * A count of 0 makes waitTillReplicationConnected return at once.
     */
    private int _numOfPrimaries;
    private int _numOfBackupsPerPrimary;
    private int _numOfBackups;
    private int _numOfMembers;

    /**
     * Maps a member name, as taken from its URL, to its process id. Entries are added on create,
     * removed on destroy, and all cleared by destroyCluster.
     */
    private Map<String, Integer> spacesPids;
    private int reggiePort = -1;
    /**
     * Starts true. setFailed__ can only move it to false, and runTest asserts it after the test
     * body returns.
     */
    private final AtomicBoolean m_testPassed = new AtomicBoolean(true);

    /**
     * Invoked by runTest() before the test itself runs. The purpose of
     * this method is to place common for all tests, pre-run test code.
     */
    protected void beforeTestRun() throws Exception {
        // Called only for its effect; the returned repository is not kept.
        SpaceTypeInfoRepository.getGlobalRepository();

        // false skips mirror targets, so only member-to-member replication is awaited before the
        // test starts.
        waitTillReplicationConnected(false);
    }

    /**
     * Inject test infrastructure parameters and pre-test initialization.
     */
    @Override
    public void setup(InfrastructureParameters params)
            throws Exception {
        // Copies every infrastructure value into fields before any cluster work, because
        // initCluster and the local-cache step below read them.
        m_map = params.getMap();
        m_space = params.getSpace();
        m_embSpaceURL = params.get_embURL();
        m_logger = params.getLogger();
        m_group = params.getTestGroup();
        m_frameworkGroup = params.getFrameworkGroup();
        m_protocol = params.get_protocolName();
        m_useLocalCache = params.get_useLocalCache();
        m_updateMode = params.get_updateMode();
        objectType = params.get_objectType();
        permutation = params.getPermutation();
        testUnit = params.getTestUnit();
        this.remoteUrlSpaceConfigurerService = params.getRemoteUrlSpaceConfigurerService();

        // Marks every member as live at first. initCluster reallocates this array when proxies are
        // supplied.
        int clusterSize = params.getClusterSize();
        m_activeSpaces = new Boolean[clusterSize];
        for (int i = 0; i < m_activeSpaces.length; i++)
            m_activeSpaces[i] = true;
        embeddedTxnManager = params.getEmbeddedTxnManager();
        this.platformTransactionManager = params.getPlatformTransactionManager();
        this.spacesPids = params.getSpacesPids();
        this.reggiePort = params.getReggiePort();

        // Without proxies the cluster arrays stay null and the partition counts stay 0.
        if (params.get_proxies() != null)
            initCluster(params);

        // This runs after initCluster, so in cluster mode the cache wraps member 0's clustered
        // proxy. It is skipped when a map is supplied, and it always uses PULL whatever
        // m_updateMode holds.
        if (m_useLocalCache && m_map == null) {
            m_space = new LocalCacheSpaceConfigurer(m_space).updateMode(LocalCacheSpaceConfigurer.UpdateMode.PULL).create();
        }
    }

    /**
     * Fills the four per-member arrays from the supplied proxies and marks every member live. It
     * then parses the partition counts and points m_space at the first clustered proxy.
     */
    private void initCluster(InfrastructureParameters params)
            throws MalformedURLException {
        // The proxy count sets every array size, so m_activeSpaces is reallocated to match it,
        // even if it differs from getClusterSize.
        int clusterSize = params.get_proxies().length;
        m_ClusterProxy = new IJSpace[clusterSize];
        m_JSpaceProxy = new IJSpace[clusterSize];
        m_clusterMember = new String[clusterSize];
        m_spaceUrls = new String[clusterSize];
        m_activeSpaces = new Boolean[clusterSize];

        for (int i = 0; i < m_JSpaceProxy.length; i++) {
            m_JSpaceProxy[i] = params.get_proxies()[i];
            m_clusterMember[i] = (m_JSpaceProxy[i].getContainerName() + ":" + m_JSpaceProxy[i].getName());
            m_ClusterProxy[i] = m_JSpaceProxy[i].getDirectProxy().getClusteredProxy();
            m_spaceUrls[i] = m_JSpaceProxy[i].getURL().getURL();
            m_activeSpaces[i] = true;
        }
        // Must come after the loop, because it parses m_spaceUrls[0].
        initClusterParameters();
        // Tests run against member 0's clustered proxy, which routes operations across the whole
        // cluster.
        m_space = m_ClusterProxy[0];
        this.platformTransactionManager = params.getPlatformTransactionManager();
        this.spacesPids = params.getSpacesPids();
    }

    /**
     * Kills every member process through the remote service and marks all members inactive.
     */
    public void destroyCluster()
            throws RemoteException, DestroyedFailedException {
        // Returns before the tgrid check, so a run without cluster proxies never needs the
        // property.
        if (getJSpaceProxies() == null || getJSpaceProxies().length == 0)
            return;

        if (!Boolean.getBoolean("tgrid.enabled"))
            throw new IllegalStateException("tgrid property is disabled");
        if (m_activeSpaces == null)
            return;
        System.out.println("Destroy the cluster ...");

        try {
            // A failure here is only printed. The pid map may then keep stale entries, but every
            // member is still marked inactive below.
            remoteUrlSpaceConfigurerService.killAll();
            spacesPids.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < m_activeSpaces.length; i++)
            m_activeSpaces[i] = false;
    }

    // return the clustered proxy interface.
    @Override
    public IJSpace getSpace() {
        return m_space;
    }

    @Override
    public void generateHeapDump(String spaceName, String testDirPath)
            throws RemoteException {
    }

    /**
     * used to get the current test group. Used to create remote proxy.
     */
    protected String getTestGroup() {
        return m_group;
    }

    /**
     * set the test group of this instance.
     */
    protected void setTestGroup(String group) {
        m_group = group;
    }

    /**
     * Reads the total_members property, which must be present, as "primaries" or
     * "primaries,backupsPerPrimary". For example, "2,1" gives 2 primaries, 1 backup per primary, 2
     * backups and 4 members. "3" gives 3 primaries, 0 backups and 3 members.
     */
    private void initClusterParameters()
            throws MalformedURLException {
        // With no cluster URLs all four counts stay 0.
        if (m_spaceUrls == null || m_spaceUrls[0] == null)
            return;

        SpaceURL url = SpaceURLParser.parseURL(m_spaceUrls[0]);
        String totalMembers = url.getProperty("total_members");

        int commaIndex = totalMembers.indexOf(",");
        _numOfPrimaries = commaIndex > -1 ? Integer.parseInt(totalMembers.substring(0, commaIndex)) : Integer.parseInt(totalMembers);
        _numOfBackupsPerPrimary = commaIndex > -1 ? Integer.parseInt(totalMembers.substring(commaIndex + 1)) : 0;
        _numOfBackups = commaIndex > -1 ? Integer.parseInt(totalMembers.substring(commaIndex + 1)) * _numOfPrimaries : 0;
        _numOfMembers = commaIndex > -1 ? _numOfPrimaries * (_numOfBackupsPerPrimary + 1) : Integer.parseInt(totalMembers);
    }

    protected String getEmbeddedSpaceURL() {
        return m_embSpaceURL;
    }

    protected String getRemoteSpaceURL()
            throws RemoteException {
        StringBuilder sb = new StringBuilder();
        sb.append("jini://*/*/");
        sb.append(getSpace().getName());
        sb.append("?");
        sb.append("groups");
        sb.append("=");
        sb.append(m_group);
        return sb.toString();

    }


    protected String getRemoteSpaceURL(int primaryIndex, int backupIndex)
            throws RemoteException, MalformedURLException {
        // primaryIndex is 1-based, and backupIndex 0 names the primary itself, so the URL names the
        // container and space of that member.
        if (primaryIndex < 1)
            throw new IllegalArgumentException("primaryIndex has illegal value :" + primaryIndex);
        int memberIndex = getMemberIndex(primaryIndex, backupIndex, getNumOfBackupsPerPrimary());

        StringBuilder sb = new StringBuilder();
        // Naming the member's container, rather than a wildcard, makes the lookup find that member
        // instead of any space with the same name.
        sb.append("jini://*/");
        sb.append(getJSpaceProxies()[memberIndex].getContainerName());
        sb.append("/");
        sb.append(getJSpaceProxies()[memberIndex].getName());
        sb.append("?");
        sb.append("groups");
        sb.append("=");
        sb.append(m_group);

        return sb.toString();

    }


    /**
     * method to create new instance of a space.
     */
    protected void createSpace()
            throws Exception {
        // Replaces m_space according to the protocol: an embedded space, a clustered proxy over a
        // new local space, or a proxy to a re-forked remote process.
        if (!Boolean.getBoolean("tgrid.enabled"))
            throw new IllegalStateException("tgrid property is disabled");

        String url = m_embSpaceURL;
        say("Try to create " + url + " space...");
        // Create a space
        if (getProtocolName().equalsIgnoreCase(EMBEDDED_PROTOCOL))
            m_space = new UrlSpaceConfigurer(url).space();

        // Create a clustered hybrid proxy
        if (getProtocolName().equalsIgnoreCase(HYBRID_PROTOCOL)) {
            IJSpace space = new UrlSpaceConfigurer(url).space();

            // The hybrid proxy is the clustered view found from the new local space, not the local
            // space itself.
            m_space = SpaceUtils.findIJSpaceWithFinderURL(space);
        }

        if (getProtocolName().equalsIgnoreCase(REMOTE_PROTOCOL)) {
            // The member name is read from the current m_space before it is overwritten, so
            // m_space must still hold the proxy of the space being restarted.
            RemoteSpaceResult result = remoteUrlSpaceConfigurerService.refork(RemoteUrlSpaceConfigurerService.extractMemberName(m_space));
            spacesPids.put(extractMemberName(result.getSpaceProxy()), result.getPid());
            m_space = result.getSpaceProxy();
        }
    }

    /**
     * all spaces are shutdown within this function
     */
    protected void destroySpace()
            throws Exception {
        // The embedded protocol has no branch here. Hybrid shuts the space down through its direct
        // proxy, and remote kills the process and drops its pid.
        if (!Boolean.getBoolean("tgrid.enabled"))
            throw new IllegalStateException("tgrid property is disabled");

        if (getProtocolName().equalsIgnoreCase(HYBRID_PROTOCOL))
            m_space.getDirectProxy().shutdown();
        if (getProtocolName().equalsIgnoreCase(REMOTE_PROTOCOL)) {
            remoteUrlSpaceConfigurerService.kill(RemoteUrlSpaceConfigurerService.extractMemberName(m_space));
            // The key comes from the space URL's member name, the same key createSpace stored.
            spacesPids.remove(extractMemberName(m_space));
        }
    }

    /**
     * Method to create new instance of a cluster-member.
     *
     * @param memberIndex numbers of cluster spaces start from 1
     */
    protected void createMember(int memberIndex)
            throws Exception {
        // backupIndex 0 selects the primary, so memberIndex 1 maps to array slot 0.
        createSpace(memberIndex, 0);
    }

    /**
     * Method to create new instance of a cluster-member backup-space.
     *
     * @param primaryIndex systemIndex  numbers start from 1..n, are always partition ID
     * @param backupIndex  numbers start from 1..n, 0 for primary mean regular partition.
     */

    protected void createSpace(int primaryIndex, int backupIndex)
            throws Exception {
        // The index is computed before any check. An index outside the arrays raises
        // ArrayIndexOutOfBoundsException when m_spaceUrls is read below.
        int memberIndex = getMemberIndex(primaryIndex, backupIndex, getNumOfBackupsPerPrimary());
        if (!Boolean.getBoolean("tgrid.enabled"))
            throw new IllegalStateException("tgrid property is disabled");
        String url = m_spaceUrls[memberIndex];
        say("Try to create " + url + " space...");
        try {
            // Thrown inside the try, so the caller receives it wrapped as "create failed".
            if (m_activeSpaces[memberIndex]) {
                throw new Exception("Space with this id already exists ");
            }
            long time = System.currentTimeMillis();
            IJSpace clusteredProxy = null;
            if (getProtocolName().equalsIgnoreCase(HYBRID_PROTOCOL)) {
                RemoteUrlSpaceConfigurerProcess localConfigurer = new RemoteUrlSpaceConfigurerProcess();
                // Hybrid starts the member in a new local process from the URL of its previous
                // proxy, then looks up its clustered proxy.
                RemoteSpaceResult result = localConfigurer.getSpace(m_JSpaceProxy[memberIndex].getURL().toString());
                spacesPids.put(extractMemberName(result.getSpaceProxy()), result.getPid());
                clusteredProxy = SpaceUtils.findIJSpaceWithFinderURL(result.getSpaceProxy());
            } else {
                // Remote asks the service to re-fork the process of the member name held by the
                // previous proxy.
                RemoteSpaceResult result = remoteUrlSpaceConfigurerService.refork(RemoteUrlSpaceConfigurerService.extractMemberName(m_JSpaceProxy[memberIndex]));
                spacesPids.put(extractMemberName(result.getSpaceProxy()), result.getPid());
                clusteredProxy = result.getSpaceProxy();
            }
            time = System.currentTimeMillis() - time;
            // Only the non-clustered slot is refreshed; m_ClusterProxy keeps its old entry.
            IJSpace proxy = clusteredProxy.getDirectProxy().getNonClusteredProxy();
            m_JSpaceProxy[memberIndex] = proxy;
            m_clusterMember[memberIndex] = (proxy.getContainerName() + ":" + proxy.getName());
            m_activeSpaces[memberIndex] = true;
            say("Cluster member #" + memberIndex + " (" + m_clusterMember[memberIndex] + ") created successfully (duration=" + time + "ms).");
        } catch (Exception e) {
            e.printStackTrace();
            // The message uses memberIndex + 1 to match the 1-based numbering callers pass. The
            // success log above prints the 0-based slot.
            throw new Exception("Cluster member " + (memberIndex + 1) + " create failed", e);
        }
    }

    /**
     * create a transaction manager using the embedded
     */
    public Transaction createLocalTxn(long xtnlease)
            throws RemoteException, LeaseDeniedException {
        // Administrable and TransactionManager are unrelated interfaces: the object must really
        // implement TransactionManager, or a ClassCastException is thrown at run time.
        return TransactionFactory.create((TransactionManager) embeddedTxnManager, xtnlease).transaction;
    }

    /**
     * create a transaction manager using the JINI lookup mechanism
     */
    public Transaction createJINITxn(long xtnlease)
            throws Exception {
        // Finds a transaction manager by lookup in the test group, then creates a transaction with
        // the given lease.
        TransactionManager txnMgr = TransactionAccessor.getTransactionManager(getTestGroup());
        return TransactionFactory.create(txnMgr, xtnlease).transaction;
    }

    protected Transaction createJINITxnWithEmbeddedTxnMgr(long xtnlease)
            throws Exception {
        return TransactionFactory.create((TransactionManager) embeddedTxnManager, xtnlease).transaction;
    }

    protected Transaction[] createTransactions(TransactionManager xtnManager, int xtnNumber, long xtnLease, Log logger)
            throws Exception {
        // Creates xtnNumber transactions on xtnManager with the given lease.
        return SimplicityTestUtillities.createTransactions(xtnManager, xtnNumber, xtnLease, logger);
    }

    /**
     * Return a string representation of the stack trace of given throwable.
     */
    protected static String getStackTrace(Throwable t) {
        return JSpaceUtilities.getStackTrace(t);
    }

    /**
     * Displays a message on the console, or through the test logger if one is set.
     *
     * @param msg Message to be displayed.
     */
    public void say(String msg) {
        // With a logger set, a message is printed only when the maximum detail level is at least 4
        // and the minimum severity is at most 2. For example, a logger with detail level 3 drops
        // every message.
        if (m_logger == null) {
            System.out.println(msg);
        } else if (m_logger != null && m_logger.m_maxDetailLevel >= 4 && m_logger.m_minSeverityLevel <= 2) {
            m_logger.pr(msg, 4, 0);
        }
    }

    public void say(String msg, Throwable t) {
        if (m_logger == null) {
            // Without a logger the message and the indented stack trace go to stderr, not stdout.
            System.err.println(msg + "\n\t" + throwableToString(t));
        } else if (m_logger != null && m_logger.m_maxDetailLevel >= 4 && m_logger.m_minSeverityLevel <= 2) {
            m_logger.pr(msg + "\n\t" + throwableToString(t), 4, 0);
        }
    }

    protected void cleanAllClusterSpaces()
            throws Exception {
        // Uses a stricter severity test (<= 0) than say, so this line can be dropped while say
        // still prints.
        if (m_logger != null && m_logger.m_maxDetailLevel >= 4 && m_logger.m_minSeverityLevel <= 0) {
            m_logger.pr("Clean all test created cluster spaces.", 4, 0);
        }
        // Needs cluster mode, since m_JSpaceProxy is set only when proxies were supplied. It
        // cleans each member through its own proxy.
        for (int i = 0; i < m_JSpaceProxy.length; i++) {
            m_JSpaceProxy[i].clean();
        }
    }

    @Deprecated
    private String throwableToString(Throwable t) {
        // A null throwable prints as the text "null".
        return (t != null ? getStackTrace(t).toString() : "null");
    }

    /**
     * stop a space - use this method for testing xtn fail-overs and other internal stuff.
     */
    @Deprecated
    protected void stopSpace(IJSpace space)
            throws RemoteException {
        // print action
        if (m_logger != null && m_logger.m_maxDetailLevel >= 4 && m_logger.m_minSeverityLevel <= 0) {
            // The stop goes through the internal admin interface, so the space's admin object must
            // implement it.
            m_logger.pr("Space " + space.getName() + " is down.", 4, 0);
        }
        // stop space
        ((IInternalRemoteJSpaceAdmin) space.getAdmin()).stop();
    }

    /**
     * Use this method to start instances that were fallowed down using the stopSpace method.
     */
    @Deprecated
    protected void startSpace(IJSpace space)
            throws RemoteException {
        // print action
        if (m_logger != null && m_logger.m_maxDetailLevel >= 4 && m_logger.m_minSeverityLevel <= 0) {
            m_logger.pr("Space " + space.getName() + " is up.", 4, 0);
        }
        // start space
        ((IInternalRemoteJSpaceAdmin) space.getAdmin()).start();
    }

    /**
     * Sleep for given milliseconds
     */
    @Deprecated
    protected void sleep(long millis) {
        // The logged seconds use integer division, so 1500 ms shows as "1 seconds".
        if (m_logger != null && m_logger.m_maxDetailLevel >= 4 && m_logger.m_minSeverityLevel <= 0) {
            m_logger.pr(" Preparing to sleep " + ((millis / 1000)) + " seconds", 4, 0);
        }
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            System.out.println(" exception thrown" + e.getMessage());
            e.printStackTrace();
        }
        if (m_logger != null && m_logger.m_maxDetailLevel >= 4 && m_logger.m_minSeverityLevel <= 0) {
            m_logger.pr(" Thread woke up after " + ((millis / 1000)) + " seconds", 4, 0);
        }
    }

    @Deprecated
    protected IJSpace getDCacheProxy(int updateMode, Properties props)
            throws FinderException, RemoteException {
        // Targets the current space's container and name with the useLocalCache flag. updateMode
        // and groups are then set as URL properties, giving a local-cache proxy found by lookup.
        String url = "jini://*/" + getSpace().getContainerName() + "/" + getSpace().getName() + "?"
                + "useLocalCache";
        url = SpaceUrlUtils.setPropertyInUrl(url, "updateMode",
                String.valueOf(updateMode));
        url = SpaceUrlUtils.setPropertyInUrl(url, "groups", getTestGroup());
        say("Lookup for local cache proxy..." + '\n' + " URL is " + url);

        return (IJSpace) SpaceFinder.find(url, props);
    }

    /**
     * Method to destroy an instance of a cluster-member space.
     *
     * @param memberIndex numbers start from 1..n
     */
    protected void destroyMember(int memberIndex)
            throws Exception {
        // Passes 0 as totalBackups and false as force. getMemberIndex does not read totalBackups,
        // so this destroys primary memberIndex.
        destroySpace(memberIndex, 0, 0);
    }


    /**
     * Method to destroy an instance of a partition. the partition is referred via primaryIndex,
     * member by backupIndex
     *
     * @param primaryIndex numbers start from 1..n, are always partition ID
     * @param backupIndex  numbers start from 1..n, 0 for primary mean regular partition.
     */
    protected void destroySpace(int primaryIndex, int backupIndex)
            throws Exception {
        destroySpace(primaryIndex, backupIndex, false);
    }


    protected void destroySpace(int primaryIndex, int backupIndex, boolean force)
            throws Exception {
        // Uses the cluster's own backup count. The four-argument overload does the work.
        destroySpace(primaryIndex, backupIndex, getNumOfBackupsPerPrimary(), force);
    }

    private void destroySpace(int primaryIndex, int backupIndex, int totalBackups)
            throws Exception {
        destroySpace(primaryIndex, backupIndex, totalBackups, false);
    }

    /**
     * Stops a member only if its flag says it is live, then clears the flag and member name so
     * createSpace can start it again.
     */
    private void destroySpace(int primaryIndex, int backupIndex, int totalBackups, boolean force)
            throws Exception {
        if (!Boolean.getBoolean("tgrid.enabled"))
            throw new IllegalStateException("tgrid property is disabled");

        // The index is computed before any check, so an index outside the arrays fails on the
        // array read below.
        int memberIndex = getMemberIndex(primaryIndex, backupIndex, totalBackups);
        String memberName = m_clusterMember[memberIndex];
        say("Destroy space member [" + memberIndex + "]: " + memberName);
        if (m_activeSpaces[memberIndex]) {
            long time = System.currentTimeMillis();
            // Hybrid members are shut down through their direct proxy and have no pid entry to
            // drop. Other protocols kill the process, hard when force is true.
            if (getProtocolName().equalsIgnoreCase(HYBRID_PROTOCOL))
                m_JSpaceProxy[memberIndex].getDirectProxy().shutdown();
            else {
                remoteUrlSpaceConfigurerService.kill(RemoteUrlSpaceConfigurerService.extractMemberName(m_JSpaceProxy[memberIndex]), force);
                spacesPids.remove(extractMemberName(m_JSpaceProxy[memberIndex]));
            }
            time = System.currentTimeMillis() - time;
            // m_JSpaceProxy keeps the old proxy on purpose: createSpace(int,int) re-forks or
            // restarts from that proxy's name and URL.
            m_clusterMember[memberIndex] = null;
            m_activeSpaces[memberIndex] = false;
            say("cluster member #" + memberIndex + " (" + memberName + ") destroyed successfully (duration=" + time + "ms).");
        } else {
            // The name comes from the proxy, because m_clusterMember may already be null for a
            // destroyed member.
            say("the requested cluster member [" + m_JSpaceProxy[memberIndex].getContainerName() + ":" + m_JSpaceProxy[memberIndex].getName() + "] doesn't exists");
        }
    }


    /**
     * retrieves the number of backups per partition this cluster was created with. In case of
     * partitioned topology this number is greater then 0.
     */
    protected int getNumOfBackupsPerPrimary()
            throws MalformedURLException {
        // The value was set by initClusterParameters. The throws clause is unused by this body.
        return _numOfBackupsPerPrimary;
    }


    /**
     * retrieves the total number of backups this cluster was created with. In case of partitioned
     * topology this number is greater then 0 and equal to number of backups per primary multiplied
     * by number of primaries.
     */
    protected int getNumOfBackups()
            throws MalformedURLException {
        // For example, total_members "2,1" gives 2 here.
        return _numOfBackups;
    }

    /**
     * retrieves the number of partitions this cluster was created with
     */
    protected int getNumOfPrimaries()
            throws MalformedURLException {
        return _numOfPrimaries;
    }

    /**
     * retrieves the number of  partitions + backups this cluster was created with
     */
    protected int getNumOfMembers()
            throws MalformedURLException {
        return _numOfMembers;
    }

    protected int getMemberIndex(int primaryIndex, int backupIndex, int totalBackups)
            throws MalformedURLException {
        if (backupIndex == 0)//return primary
            return primaryIndex - 1;
        // Backups sit after all primaries in the launcher's layout: all first backups, then all
        // second backups. With 2 primaries and 2 backups each: primary 1 is index 0, primary 2 is
        // index 1, backup 1 of partitions 1 and 2 is 2 and 3, backup 2 of them is 4 and 5. Both
        // indexes are 1-based, backupIndex 0 selects the primary, and totalBackups is not needed.
        return (primaryIndex - 1 + getNumOfPrimaries() * backupIndex);
    }

    /**
     * Entries become null for members destroyed through destroySpace.
     */
    protected String[] getClusterMembers() {
        return m_clusterMember;
    }

    /**
     * Null unless setup received proxies.
     */
    public IJSpace[] getClusterProxies() {
        return m_ClusterProxy;
    }

    protected String getFrameworkGroup() {
        return m_frameworkGroup;
    }

    protected IJSpace[] getJSpaceProxies() {
        return m_JSpaceProxy;
    }

    protected Administrable getEmbeddedTxnManager() {
        return embeddedTxnManager;
    }

    //method to retrieve a test logger
    protected Log getLogger() {
        return m_logger;
    }

    //method to set a test proxy in case of a new instance been created
    protected void setSpace(IJSpace proxy) {
        // getFactory, runTest and getDCacheProxy read m_space, so replace it before calling them.
        m_space = proxy;
    }

    //method to retrieve the protocol name
    protected String getProtocolName() {
        return m_protocol;
    }

    @Deprecated
    protected String getDcacheUpdateMode(int updateMode)
            throws IllegalArgumentException {
        // Maps 1 to PULL and 2 to PUSH. Any other value throws.
        if (updateMode == 1)
            return "PULL";
        else if (updateMode == 2)
            return "PUSH";
        else
            throw new IllegalArgumentException(" Invalid dcache update mode " + updateMode);
    }

    //method to check whether a local cache is used
    protected boolean useLocalCache() {
        return m_useLocalCache;
    }

    //method the get the update mode
    protected int getUpdateMode() {
        return m_updateMode;
    }


    @Deprecated
    protected Object getPojoInstance(String pojoClassName, PojoType type)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // ANNOTATION adds a suffix to the class name: "Person" becomes "PersonAnnotation". The
        // class needs an accessible no-argument constructor.
        String className = type == PojoType.GS_XML ? pojoClassName : pojoClassName + "Annotation";

        Class claz = Class.forName(className);
        return claz.newInstance();
    }

    public Factory.Type getObjectType() {
        return objectType;
    }

    public <T> Factory<T> getFactory(Class<T> clazz) {
        // The factory is bound to m_space as it is now, so a later setSpace does not affect
        // factories already made.
        return new Factory<T>(m_space, clazz, getObjectType());
    }

    protected Permutation getPermutation() {
        return permutation;
    }

    protected ITestUnit getTestUnit() {
        return testUnit;
    }

    protected Administrable startTxnManager() {
        // The new manager is returned to the caller, not stored in embeddedTxnManager.
        JiniServiceStarter starter = new JiniServiceStarter();
        return starter.startTxnManager();
    }

    protected void waitTillReplicationConnected(boolean waitForMirror)
            throws RemoteException, InterruptedException, MalformedURLException {
        // Outside cluster mode there is nothing to wait for.
        if (getNumOfPrimaries() == 0)
            return;

        IJSpace[] spaces = getPrimaries();

        long totalWaitTime = 0;
        long sleepInterval = 1000;

        for (IJSpace proxy : spaces) {
            if (proxy != null) {
                // Primaries whose cluster has no replication policy have no targets and are
                // skipped.
                IRemoteJSpaceAdmin admin = (IRemoteJSpaceAdmin) proxy.getAdmin();
                if (admin.getClusterPolicy() == null || admin.getClusterPolicy().getReplicationPolicy() == null)
                    continue;

                MirrorServiceConfig mirrorConfig = admin.getClusterPolicy().getReplicationPolicy().getMirrorServiceConfig();
                // Element 0 of the replication status holds the target names.
                String[] targetNames = (String[]) admin.getReplicationStatus()[0];
                for (String target : targetNames) {
                    if (!waitForMirror && (mirrorConfig != null && mirrorConfig.isMirrorTarget(target)))
                        continue;
                    // A state of 1 is the only one waited on. The loop polls every second until
                    // the state changes, and after 60 seconds of total wait it logs the wait and
                    // fails once REPLICATION_TIMEOUT is passed. The wait total is shared across
                    // all targets and primaries.
                    while (getReplicationState(proxy, target) == 1) {
                        Thread.sleep(sleepInterval);
                        totalWaitTime += sleepInterval;
                        // Because REPLICATION_TIMEOUT is also 60000, both checks first pass at
                        // 61000 ms. The wait is logged once there, and the exception follows at
                        // once.
                        if (totalWaitTime > sleepInterval * 60)
                            say("waiting " + totalWaitTime + " for replication to connect...");
                        if (totalWaitTime > REPLICATION_TIMEOUT)
                            throw new IllegalStateException("Replication to " + target + " did not connect within " + REPLICATION_TIMEOUT + " ms");
                    }
                }
            }
        }
    }


    private IJSpace[] getPrimaries()
            throws MalformedURLException, RemoteException {
        // Sized by the primary count. Slots with no primary found stay null, and
        // waitTillReplicationConnected skips them.
        IJSpace[] primaries = new IJSpace[getNumOfPrimaries()];

        // get the cluster policy from some space
        IRemoteJSpaceAdmin spaceAdmin = null;
        // Takes the admin of the first proxy whose getAdmin call does not throw.
        for (IJSpace proxy : getJSpaceProxies()) {
            try {
                spaceAdmin = (IRemoteJSpaceAdmin) proxy.getAdmin();
                break;
            } catch (Exception e) {/*ignore*/}
        }
        ClusterPolicy clusterPolicy = spaceAdmin.getClusterPolicy();

        // failback replication
        if (clusterPolicy.m_FailOverPolicy != null && clusterPolicy.isFailbackEnabled())
            return getJSpaceProxies();

        // other replication
        int j = 0;
        // A member whose admin cannot be reached is skipped. The rest are kept only if they report
        // PRIMARY mode.
        for (int i = 0; i < getNumOfMembers(); i++) {
            IInternalRemoteJSpaceAdmin admin = null;
            try {
                admin = (IInternalRemoteJSpaceAdmin) getJSpaceProxies()[i].getAdmin();
            } catch (Exception e) {
                continue;
            }
            if (SpaceMode.PRIMARY.equals(admin.getSpaceMode())) {
                primaries[j] = getJSpaceProxies()[i];
                j++;
            }
        }
        return primaries;
    }

    protected int getReplicationState(IJSpace space, String targetMemberName)
            throws RemoteException {
        // Throws when no replication is configured or the target name is unknown.
        IRemoteJSpaceAdmin remoteJSpaceAdmin = (IRemoteJSpaceAdmin) space.getAdmin();
        if (remoteJSpaceAdmin.getClusterPolicy() == null || remoteJSpaceAdmin.getClusterPolicy().getReplicationPolicy() == null)
            throw new IllegalArgumentException("No replication is defined");

        // Names and states come from two separate status calls and are paired by position:
        // targetNames[i] has state replStat[i].
        String targetNames[] = (String[]) remoteJSpaceAdmin.getReplicationStatus()[0];
        int replStat[] = (int[]) remoteJSpaceAdmin.getReplicationStatus()[1];
        for (int i = 0; i < replStat.length; i++) {
            if (targetNames[i].equals(targetMemberName))
                return replStat[i];
        }
        throw new IllegalArgumentException("Illegal target name - " + targetMemberName);
    }

    protected long getMemoryRedoLogSize(int primaryIndex, int backupIndex)
            throws Exception {
        int memberIndex = getMemberIndex(primaryIndex, backupIndex, getNumOfBackupsPerPrimary());
        // Reads the outgoing redo log size from the statistics of the member at
        // getMemberIndex(primaryIndex, backupIndex).
        return ((StatisticsAdmin) (getJSpaceProxies()[memberIndex].getAdmin())).getHolder().getReplicationStatistics().getOutgoingReplication().getRedoLogSize();
    }

    protected long getNumOfPacketsToReplicate(int primaryIndex, int backupIndex)
            throws Exception {
        int memberIndex = getMemberIndex(primaryIndex, backupIndex, getNumOfBackupsPerPrimary());
        return ((StatisticsAdmin) (getJSpaceProxies()[memberIndex].getAdmin())).getHolder().getReplicationStatistics().getOutgoingReplication().getNumOfPacketsToReplicate();
    }

    protected void generateHeapDump()
            throws RemoteException {
        // Dumps the heap of the JVM running the test, named after the test class, into the test
        // directory.
        DumpUtils.dumpMemoryHeap(testUnit.getClassName(), getTestUnit().getConfig().getTestDirPath());
    }

    protected void generateHeapDump(IJSpace space)
            throws RemoteException {
        // Asks the remote service to dump the heap of the member process that runs this space.
        remoteUrlSpaceConfigurerService.generateHeapDump(RemoteUrlSpaceConfigurerService.extractMemberName(space), getTestUnit().getConfig().getTestDirPath());
    }

    protected String extractMemberName(IJSpace space) {
        // This URL member name is the key used in spacesPids.
        return space.getURL().getMemberName();
    }

    protected PlatformTransactionManager getPlatformTransactionManager() {
        return platformTransactionManager;
    }

    protected Map<String, Integer> getSpacesPids() {
        return spacesPids;
    }

    public int getReggiePort() {
        return reggiePort;
    }

    @Override
    /**
     * Runs the actual test declared in a derive class.
     */
    public void runTest() throws Exception {
        // Arguments are read before beforeTestRun, so a missing permutation fails before any
        // replication wait.
        String[] args = permutation.getTestArgs();

        //run 'before testRun'
        beforeTestRun();

        //run the test
        if (this instanceof IGigaSpace) {
            GigaSpace gigaSpace = null;
            // When the communication mode is none, the test receives a null GigaSpace.
            if (!permutation.getCommunicationMode().isNone()) {
                // The proxy is marked clustered only in cluster mode, and it uses the Spring
                // transaction manager from setup.
                gigaSpace = new GigaSpaceConfigurer(getSpace()).
                        clustered((m_ClusterProxy!=null)).
                        transactionManager(platformTransactionManager).create();
            }

            ((IGigaSpace) this).run(gigaSpace, args);
        } else if (this instanceof ITest) {
            ((ITest) this).run(args, getSpace());

        } else if (this instanceof IMapTest) {
            ((IMapTest) this).run(args);

        } else {
            // The checks run in this order, so a class implementing several of these interfaces
            // runs as IGigaSpace first, then ITest.
            throw new IllegalArgumentException("Test <" + this + "> does not implement IGigaSpace, ITest, or IMapTest interfaces");
        }

        // Even when the test body returns normally, the run fails if setFailed__ was called during
        // it.
        TFAssert.assertTrue("See logs for more info - Test invoked deprecated.setFailed()", m_testPassed.get());
    }

    protected IMap getMap() {
        return m_map;
    }

    @Deprecated
    public void setFailed__() {
        // compareAndSet makes the change one-way: later calls leave the flag false.
        m_testPassed.compareAndSet(true, false);
    }
}
