/*
 * Runs sample test classes through LauncherDriver, one permutation line per run, and checks both
 * the pass or fail result and what each sample saw while it ran. The samples save what they
 * observe into static fields, which the test methods read after the run returns. Each run
 * overwrites those fields, so an assertion is only valid for the run just before it. Every run
 * gets a space name of its own from spaceName. Tests that change system properties or logging
 * levels put them back in finally blocks.
 */
package com.mileren.framework.tgrid.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mileren.framework.IGigaSpace;
import com.mileren.framework.IMapTest;
import com.mileren.framework.ITest;
import com.mileren.framework.SimplicityAbstractTest;
import com.mileren.framework.TFAssert;
import com.mileren.framework.annotations.ClientLoggingLevels;
import com.mileren.framework.annotations.HsqlPersister;
import com.mileren.framework.annotations.ServerLoggingLevels;
import com.mileren.framework.annotations.TransactionManager;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.j_spaces.core.IJSpace;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.admin.Administrable;
import net.jini.core.transaction.server.ServerTransaction;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.transaction.manager.JiniPlatformTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class PermutationLauncherTest
{
    /**
     * testTransactionManagerArguments points this property at a fresh group for its runs and puts
     * the old value back afterwards.
     */
    private static final String GROUPS_PROPERTY = "com.gs.jini_lus.groups";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A space entry: public fields, matched by the non-null ones.
     */
    public static class Item implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Reads use a template Item(i, null), so the match is made on id alone.
         */
        public Integer id;
        public String text;

        public Item()
        {
        }

        public Item(Integer id, String text)
        {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * Writes its arguments (those that name no transaction manager) to the space, inside a
     * transaction when it is given a transaction manager, and reads them back.
     */
    public static class GigaSample extends SimplicityAbstractTest implements IGigaSpace
    {
        /**
         * Set by the latest run and read by the test methods afterwards.
         */
        static List<String> read;
        static Administrable embeddedTxnManager;
        static PlatformTransactionManager transactionManager;
        static Object jiniTxnManager;

        public void run(GigaSpace space, String[] args) throws Exception
        {
            // Recorded before any transaction work; the run with NoTxnManagerSample expects it to
            // be null.
            embeddedTxnManager = getEmbeddedTxnManager();
            transactionManager = space.getTransactionManager();
            TransactionStatus status = null;
            if (transactionManager != null)
            {
                // Starting the transaction binds it as current, so the Jini manager's current
                // transaction yields the server manager it was created by; the cast assumes a Jini
                // platform manager.
                status = transactionManager.getTransaction(new DefaultTransactionDefinition());
                jiniTxnManager = ((ServerTransaction) ((JiniPlatformTransactionManager) transactionManager).getCurrentTransaction()).mgr;
            }
            read = new ArrayList<String>();
            for (int i = 0; i < args.length; i++)
            {
                // Arguments holding "TXN" are transaction settings such as
                // "JINI_TXN{defaultTimeout=5}" or "NO_TXN" and are not written; the id is the
                // argument's position, so "value NO_TXN" writes only Item(0, "value").
                if (!args[i].contains("TXN"))
                    space.write(new Item(i, args[i]));
            }
            for (int i = 0; i < args.length; i++)
            {
                // Every position is read back; skipped positions give null and are left out, so
                // "hello world" yields ids 0 and 1 and read ["hello", "world"].
                Item item = space.read(new Item(i, null));
                if (item != null)
                    read.add(item.text);
            }
            // Commits only when a transaction was started above.
            if (status != null)
                transactionManager.commit(status);
        }
    }

    /**
     * Same run as GigaSample, but the NONE provider is expected to leave the embedded transaction
     * manager unset.
     */
    @TransactionManager(provider = TransactionManager.TransactionProvider.NONE)
    public static class NoTxnManagerSample extends GigaSample
    {
    }

    public static class ClusterSample extends SimplicityAbstractTest implements ITest
    {
        static List<String> members;
        static List<String> indexed;
        static List<String> downAfterDestroy;

        public void run(String[] args, IJSpace space) throws Exception
        {
            // Member container names, in the order the proxies are returned.
            members = containers(getJSpaceProxies());
            indexed = new ArrayList<String>();
            // Partitions count from 1 and backups from 0, where 0 is the primary; with two
            // partitions of two backups each this gives six "p,b=container" entries.
            for (int p = 1; p <= getNumOfPrimaries(); p++)
            {
                for (int b = 0; b <= getNumOfBackupsPerPrimary(); b++)
                    indexed.add(p + "," + b + "=" + getJSpaceProxies()[getMemberIndex(p, b, getNumOfBackupsPerPrimary())].getContainerName());
            }
            // Any argument (the test passes "destroy") takes the destroy and recreate path.
            if (args.length > 0)
            {
                destroySpace(2, 1);
                downAfterDestroy = new ArrayList<String>();
                for (IJSpace member : getJSpaceProxies())
                {
                    try
                    {
                        // A count on a destroyed member throws, and that member's container name
                        // is collected; the test expects only the second partition's first backup.
                        member.count(null, null);
                    }
                    catch (Exception e)
                    {
                        downAfterDestroy.add(member.getContainerName());
                    }
                }
                createSpace(2, 1);
                // After recreation every member must answer; an exception here fails the run.
                for (IJSpace member : getJSpaceProxies())
                    member.count(null, null);
            }
        }

        private static List<String> containers(IJSpace[] spaces)
        {
            List<String> names = new ArrayList<String>();
            for (IJSpace space : spaces)
                names.add(space.getContainerName());
            return names;
        }
    }

    public static class MapSample extends SimplicityAbstractTest implements IMapTest
    {
        static boolean localCache;
        static int updateMode;
        static boolean cachedMap;
        static Object value;

        public void run(String[] args) throws Exception
        {
            localCache = useLocalCache();
            updateMode = getUpdateMode();
            // True when the map differs from its master space, which the test expects exactly when
            // a local cache is in use.
            cachedMap = getMap().getMasterSpace() != getMap();
            // Stores the first argument, the local cache flag as typed, so the test expects "true"
            // or "false" back.
            getMap().put("key", args[0]);
            value = getMap().get("key");
        }
    }

    public static class ThrowingSample extends SimplicityAbstractTest implements ITest
    {
        public void run(String[] args, IJSpace space) throws Exception
        {
            // Its message must appear in the failed result.
            throw new IllegalStateException("thrown on purpose");
        }
    }

    /**
     * One passing and one failing method; the failure message names only "bad".
     */
    public static class JUnitSample
    {
        @Test
        public void good()
        {
            assertEquals(2, 1 + 1);
        }

        @Test
        public void bad()
        {
            assertEquals(3, 1 + 1);
        }
    }

    public static class JUnitSetupSample
    {
        @BeforeClass
        public static void setUpClass()
        {
            // A failure in class setup is reported under the class name rather than a method.
            throw new IllegalStateException("class setup failed");
        }

        @Test
        public void good()
        {
        }
    }

    /**
     * Two database names, so two HSQL server processes are expected.
     */
    @HsqlPersister(dbName = {"first", "second"})
    public static class HsqlSample extends SimplicityAbstractTest implements ITest
    {
        static String url;
        static int processes;
        static List<Integer> answered;

        public void run(String[] args, IJSpace space) throws Exception
        {
            url = System.getProperty("hibernate.connection.url");
            processes = getHsqlProcesses().size();
            answered = new ArrayList<Integer>();
            // The port is the text after the URL's last colon; the loop connects to that port and
            // the one below it, so a URL ending ":9002" checks 9001 and 9002.
            int lastPort = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
            for (int port = lastPort - 1; port <= lastPort; port++)
            {
                // Waits up to 20 seconds in case the server is still starting.
                Connection connection = connect("jdbc:hsqldb:hsql://localhost:" + port, 20000);
                connection.close();
                answered.add(port);
            }
        }
    }

    /**
     * The server level is checked in the forked member's command line, the client level in this
     * JVM's logger.
     */
    @ServerLoggingLevels(loggingLevels = {"com.mileren.framework.launchertest.server=FINE"})
    @ClientLoggingLevels(loggingLevels = {"com.mileren.framework.launchertest.client=FINEST"})
    public static class RemoteSample extends SimplicityAbstractTest implements IGigaSpace
    {
        static Map<String, Integer> pids;
        static String memberCommandLine;
        static Level clientLevel;

        public void run(GigaSpace space, String[] args) throws Exception
        {
            pids = new HashMap<String, Integer>(getSpacesPids());
            // Takes the first member's pid, which assumes at least one member was started;
            // commandLine() may be unavailable, hence the empty default.
            ProcessHandle member = ProcessHandle.of(pids.values().iterator().next()).get();
            memberCommandLine = member.info().commandLine().orElse("");
            clientLevel = Logger.getLogger("com.mileren.framework.launchertest.client").getLevel();
            space.write(new Item(1, "remote"));
            // A TFAssert failure here fails the run, so the write has to be readable through the
            // remote member.
            TFAssert.assertTrue("not read back", space.read(new Item(1, null)) != null);
        }
    }

    @Test
    public void testEmbeddedGigaSpacePermutation() throws Exception
    {
        // A permutation line is the class name, the space URL, the mode and then the test's own
        // arguments.
        ITestUnitResult<PermutationTestUnit> result = LauncherDriver.run(GigaSample.class.getName() + " /./"
                + spaceName("giga") + " embedded hello world", folder.getRoot());

        // The result's exception text serves as the assertion message, so a failure shows why the
        // run failed.
        assertTrue(result.getException(), result.isPassed());
        assertEquals(Arrays.asList("hello", "world"), GigaSample.read);
        // started by setEnv when the test asks for no other
        assertNotNull(GigaSample.embeddedTxnManager);
        // No transaction argument was given, so the space has no transaction manager.
        assertNull(GigaSample.transactionManager);
    }

    @Test
    public void testTransactionManagerArguments() throws Exception
    {
        // setProperty returns the previous value, which the finally block puts back.
        String groups = System.setProperty(GROUPS_PROPERTY, spaceName("launcherTestGroup"));
        try
        {
            // looked up in the run's group, where setEnv started the embedded one
            assertPassed(runGiga(GigaSample.class, "JINI_TXN{defaultTimeout=5}"));
            // The braces set properties on the created manager; here the default timeout becomes
            // 5.
            assertEquals(5, ((AbstractPlatformTransactionManager) GigaSample.transactionManager).getDefaultTimeout());
            assertSame(GigaSample.embeddedTxnManager, GigaSample.jiniTxnManager);

            // a transaction manager of its own
            assertPassed(runGiga(GigaSample.class, "JINI_EMBEDDED_TXN{defaultTimeout=7}"));
            assertEquals(7, ((AbstractPlatformTransactionManager) GigaSample.transactionManager).getDefaultTimeout());
            // The EMBEDDED variant creates a new manager rather than finding the one setEnv
            // started.
            assertNotSame(GigaSample.embeddedTxnManager, GigaSample.jiniTxnManager);

            assertPassed(runGiga(GigaSample.class, "NO_TXN"));
            assertNull(GigaSample.transactionManager);

            // A setting without a value and an unknown setting each fail the run with the message
            // shown.
            assertFailed("Expected key-value pair", runGiga(GigaSample.class, "JINI_TXN{defaultTimeout}"));
            assertFailed("Failed to create transaction manager", runGiga(GigaSample.class, "JINI_TXN{noSuchSetting=1}"));

            assertPassed(runGiga(NoTxnManagerSample.class, "NO_TXN"));
            assertNull(GigaSample.embeddedTxnManager);
        }
        finally
        {
            restore(GROUPS_PROPERTY, groups);
        }
    }

    @Test
    public void testClusterMembersInLauncherOrderAndIndexedByPartitionAndBackup() throws Exception
    {
        String space = spaceName("cluster");
        assertPassed(LauncherDriver.run(ClusterSample.class.getName() + " /./" + space
                + "?cluster_schema=partitioned-sync2backup&total_members=2,2 hybrid destroy", folder.getRoot()));
        String container = space + "_container";
        // Hybrid mode lists all primaries first, then every first backup, then every second
        // backup; names are the container name plus the partition, then "_" and the backup number.
        assertEquals(Arrays.asList(container + "1", container + "2", container + "1_1", container + "2_1",
                container + "1_2", container + "2_2"), ClusterSample.members);
        // Indexed by partition and then backup, with the same names as the list above.
        assertEquals(Arrays.asList("1,0=" + container + "1", "1,1=" + container + "1_1", "1,2=" + container + "1_2",
                "2,0=" + container + "2", "2,1=" + container + "2_1", "2,2=" + container + "2_2"), ClusterSample.indexed);
        assertEquals(Arrays.asList(container + "2_1"), ClusterSample.downAfterDestroy);

        space = spaceName("partitions");
        // A partitioned schema without backups: three primaries and backup index 0 only.
        assertPassed(LauncherDriver.run(ClusterSample.class.getName() + " /./" + space
                + "?cluster_schema=partitioned&total_members=3 embedded", folder.getRoot()));
        container = space + "_container";
        assertEquals(Arrays.asList(container + "1", container + "2", container + "3"), ClusterSample.members);
        assertEquals(Arrays.asList("1,0=" + container + "1", "2,0=" + container + "2", "3,0=" + container + "3"),
                ClusterSample.indexed);
    }

    @Test
    public void testMapTestArguments() throws Exception
    {
        // "true PULL" gives update mode 1 and "TRUE push" gives 2, so both words are read
        // regardless of case; "false" gives -1 and no local cache.
        assertPassed(runMap("true PULL"));
        assertTrue(MapSample.localCache && MapSample.cachedMap);
        assertEquals(1, MapSample.updateMode);
        assertEquals("true", MapSample.value);

        assertPassed(runMap("TRUE push"));
        assertEquals(2, MapSample.updateMode);

        assertPassed(runMap("false"));
        assertFalse(MapSample.localCache || MapSample.cachedMap);
        assertEquals(-1, MapSample.updateMode);
        assertEquals("false", MapSample.value);

        // Unparseable values fail the run; the expected text keeps the double space found in the
        // message.
        assertFailed("IllegalArgumentException: useLocalCache mode should be true or false, actual: maybe", runMap("maybe"));
        assertFailed("IllegalArgumentException:  Invalid dcache update mode SOMETIMES", runMap("true SOMETIMES"));
    }

    @Test
    public void testFailures() throws Exception
    {
        assertFailed("IllegalStateException: thrown on purpose",
                LauncherDriver.run(ThrowingSample.class.getName() + " /./" + spaceName("throwing") + " embedded", folder.getRoot()));

        // JUnit classes take "none none" in place of URL and mode.
        assertFailed("JUnitException: 1 JUnit test(s) failed: [bad]",
                LauncherDriver.run(JUnitSample.class.getName() + " none none", folder.getRoot()));
        // a class-level failure has a display name without "(method)"
        assertFailed("JUnitException: 1 JUnit test(s) failed: [" + JUnitSetupSample.class.getName() + "]",
                LauncherDriver.run(JUnitSetupSample.class.getName() + " none none", folder.getRoot()));
    }

    @Test
    public void testHsqlPersisterForksOneServerPerDatabaseUntilTearDown() throws Exception
    {
        assertPassed(LauncherDriver.run(HsqlSample.class.getName() + " /./" + spaceName("hsql") + " embedded",
                folder.getRoot()));
        assertEquals(2, HsqlSample.processes);
        assertEquals(2, HsqlSample.answered.size());
        // After tear-down, a connection to either port must fail with SQLException.
        for (Integer port : HsqlSample.answered)
        {
            try
            {
                DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port, "SA", "").close();
                fail("HSQL server on port " + port + " still runs after tear-down");
            }
            catch (SQLException expected)
            {
            }
        }
    }

    @Test
    public void testRemoteMemberForkedWithServerLoggingLevelsAndEndedAtTearDown() throws Exception
    {
        // The root handlers' levels are saved because a run may change them; the finally block
        // restores them and clears the client logger's level.
        Map<Handler, Level> handlerLevels = new HashMap<Handler, Level>();
        for (Handler handler : Logger.getLogger("").getHandlers())
            handlerLevels.put(handler, handler.getLevel());
        try
        {
            String space = spaceName("remote");
            assertPassed(LauncherDriver.run(RemoteSample.class.getName() + " /./" + space + " remote", folder.getRoot()));

            assertEquals(Level.FINEST, RemoteSample.clientLevel);
            // A single member, keyed as "<space>_container:<space>".
            assertEquals(Arrays.asList(space + "_container:" + space), new ArrayList<String>(RemoteSample.pids.keySet()));
            int pid = RemoteSample.pids.get(space + "_container:" + space);
            // The member runs in a forked process, not in this JVM.
            assertTrue(pid != ProcessHandle.current().pid());
            assertTrue(RemoteSample.memberCommandLine,
                    RemoteSample.memberCommandLine.contains("com.mileren.framework.launchertest.server=FINE"));
            assertEnded(pid);
        }
        finally
        {
            Logger.getLogger("com.mileren.framework.launchertest.client").setLevel(null);
            for (Map.Entry<Handler, Level> handlerLevel : handlerLevels.entrySet())
                handlerLevel.getKey().setLevel(handlerLevel.getValue());
        }
    }

    /**
     * Waits up to 10 seconds for the process to end.
     */
    public static void assertEnded(long pid) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        // Stops when the process is gone or no longer alive, checking every 100 ms; past the
        // deadline the assertion fails.
        while (ProcessHandle.of(pid).isPresent() && ProcessHandle.of(pid).get().isAlive())
        {
            if (System.currentTimeMillis() > deadline)
                fail("process " + pid + " still runs");
            Thread.sleep(100);
        }
    }

    /**
     * Connects to the database, waiting up to timeout milliseconds for its server to start.
     */
    static Connection connect(String url, long timeout) throws Exception
    {
        long deadline = System.currentTimeMillis() + timeout;
        while (true)
        {
            try
            {
                // Retries every 200 ms; once the deadline has passed, the last SQLException is
                // rethrown.
                return DriverManager.getConnection(url, "SA", "");
            }
            catch (SQLException e)
            {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    private ITestUnitResult<PermutationTestUnit> runGiga(Class<?> sample, String args) throws Exception
    {
        // The "value" argument is always written at id 0, and the settings passed in follow it.
        return LauncherDriver.run(sample.getName() + " /./" + spaceName("txn") + " embedded value " + args, folder.getRoot());
    }

    private ITestUnitResult<PermutationTestUnit> runMap(String args) throws Exception
    {
        return LauncherDriver.run(MapSample.class.getName() + " /./" + spaceName("map") + " embedded " + args, folder.getRoot());
    }

    /**
     * Spaces stay in this JVM after a run, so each run gets a name of its own.
     */
    public static String spaceName(String prefix)
    {
        // The nanoTime suffix keeps each run from reusing a space that an earlier run left in this
        // JVM.
        return prefix + System.nanoTime();
    }

    public static void assertPassed(ITestUnitResult<?> result)
    {
        assertTrue(result.getException(), result.isPassed());
    }

    public static void assertFailed(String expected, ITestUnitResult<?> result)
    {
        assertFalse(result.isPassed());
        // A substring match, so expected may be any part of the exception text.
        assertTrue(result.getException(), result.getException().contains(expected));
    }

    private static void restore(String key, String value)
    {
        // A property that was unset before is cleared rather than set.
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }
}
