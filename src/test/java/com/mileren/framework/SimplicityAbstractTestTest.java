/*
 * Runs SimplicityAbstractTest subclasses through LauncherDriver. Each permutation line holds the
 * class name, a space URL and further words such as remote, embedded, POJO or ENTRY. Each sample
 * runs within this JVM and records what it saw in static fields, which the test method reads after
 * the run returns. The cases cover destroying and re-creating a member of a remote partitioned
 * cluster, the factory for interface types, local and Jini transactions, the remote URLs of a
 * primary and its backup, and the failures reported for a run that calls setFailed__ or implements
 * no run interface.
 */
package com.mileren.framework;

import static com.mileren.framework.tgrid.exec.PermutationLauncherTest.assertEnded;
import static com.mileren.framework.tgrid.exec.PermutationLauncherTest.assertFailed;
import static com.mileren.framework.tgrid.exec.PermutationLauncherTest.assertPassed;
import static com.mileren.framework.tgrid.exec.PermutationLauncherTest.spaceName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mileren.framework.tgrid.exec.LauncherDriver;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceFinder;

import java.util.HashMap;
import java.util.Map;

import net.jini.core.entry.Entry;
import net.jini.core.transaction.Transaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openspaces.core.GigaSpace;

public class SimplicityAbstractTestTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kills the second member of its remote cluster and forks it again.
     */
    public static class RemoteClusterSample extends SimplicityAbstractTest implements ITest
    {
        /**
         * These fields are set during run and read by the test after LauncherDriver returns.
         */
        static String member;
        static Integer killedPid;
        static Integer newPid;
        static Map<String, Integer> pids;

        public void run(String[] args, IJSpace space) throws Exception
        {
            // Index 1 is the second member, the one destroyMember(2) acts on; member numbers here
            // start at 1, as the test's expected container2 shows.
            member = getClusterMembers()[1];
            killedPid = getSpacesPids().get(member);
            destroyMember(2);
            // The old process must be gone before the member is created again.
            assertEnded(killedPid);
            TFAssert.assertTrue("pid of a destroyed member kept", !getSpacesPids().containsKey(member));
            createMember(2);
            newPid = getSpacesPids().get(member);
            // A copy keeps the pids as they stood at the end of run. The test then checks that
            // each of those processes has ended after teardown.
            pids = new HashMap<String, Integer>(getSpacesPids());
            // Calling count on the re-created member's proxy shows that it answers.
            getJSpaceProxies()[1].count(null, null);
        }
    }

    /**
     * IThing has a plain-object implementation and an Entry implementation. The test expects the
     * factory to return the one that matches the POJO or ENTRY word of the line.
     */
    public interface IThing
    {
    }

    public static class IThingPojo implements IThing
    {
    }

    public static class IThingEntry implements IThing, Entry
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The test expects newInstance for this type to return null in POJO mode and to throw
     * TestObjectCreationException in ENTRY mode.
     */
    public interface IMissing
    {
    }

    /**
     * Records what the library gives a test on a single space.
     */
    public static class LibrarySample extends SimplicityAbstractTest implements IGigaSpace
    {
        static Object thing;
        static Object missing;
        static Object remoteSpace;
        static Transaction localTxn;
        static Transaction jiniTxn;

        public void run(GigaSpace space, String[] args) throws Exception
        {
            thing = getFactory(IThing.class).newInstance();
            try
            {
                // An exception is stored as the value, so the test can tell a null result apart
                // from a failure.
                missing = getFactory(IMissing.class).newInstance();
            }
            catch (TestObjectCreationException e)
            {
                missing = e;
            }
            // Looks the space up again through its remote URL; the test checks that the proxy it
            // finds has the space's name.
            remoteSpace = SpaceFinder.find(getRemoteSpaceURL());
            localTxn = createLocalTxn(10000);
            // Each transaction is ended at once, so none is left open when the launcher tears
            // down.
            localTxn.commit();
            jiniTxn = createJINITxn(10000);
            jiniTxn.abort();
        }
    }

    /**
     * Records the remote URL of each member of partition 2.
     */
    public static class MemberUrlSample extends SimplicityAbstractTest implements ITest
    {
        static String primaryUrl;
        static String backupUrl;

        public void run(String[] args, IJSpace space) throws Exception
        {
            // The arguments are the partition number and the member index. Going by the URLs the
            // test expects, index 0 is the primary and index 1 its backup.
            primaryUrl = getRemoteSpaceURL(2, 0);
            backupUrl = getRemoteSpaceURL(2, 1);
        }
    }

    public static class SetFailedSample extends SimplicityAbstractTest implements ITest
    {
        public void run(String[] args, IJSpace space) throws Exception
        {
            setFailed__();
        }
    }

    /**
     * Implements none of the run interfaces, so the launch is expected to fail with that message.
     */
    public static class NoRunSample extends SimplicityAbstractTest
    {
    }

    @Test
    public void testDestroyAndCreateMemberOfRemoteCluster() throws Exception
    {
        String space = spaceName("remoteCluster");
        // total_members=2 gives two partitions. The trailing word remote sets up the cluster the
        // sample destroys and creates members in, whose pids it records.
        assertPassed(LauncherDriver.run(RemoteClusterSample.class.getName() + " /./" + space
                + "?cluster_schema=partitioned&total_members=2 remote", folder.getRoot()));

        assertEquals(space + "_container2:" + space, RemoteClusterSample.member);
        assertNotNull(RemoteClusterSample.newPid);
        assertFalse(RemoteClusterSample.newPid.equals(RemoteClusterSample.killedPid));
        // After the re-creation the map again holds both members.
        assertEquals(2, RemoteClusterSample.pids.size());
        // Teardown must have ended every member process, the re-created one included.
        for (Integer pid : RemoteClusterSample.pids.values())
            assertEnded(pid);
    }

    @Test
    public void testFactoryTransactionsAndRemoteUrlOfASingleSpace() throws Exception
    {
        String space = spaceName("library");
        assertPassed(LauncherDriver.run(LibrarySample.class.getName() + " /./" + space + " embedded POJO", folder.getRoot()));
        assertEquals(IThingPojo.class, LibrarySample.thing.getClass());
        assertNull(LibrarySample.missing);
        assertEquals(space, ((IJSpace) LibrarySample.remoteSpace).getName());
        assertNotNull(LibrarySample.localTxn);
        assertNotNull(LibrarySample.jiniTxn);

        // The ENTRY run overwrites the statics that the POJO run set, so the assertions below see
        // only its results.
        assertPassed(LauncherDriver.run(LibrarySample.class.getName() + " /./" + spaceName("library") + " embedded ENTRY",
                folder.getRoot()));
        assertEquals(IThingEntry.class, LibrarySample.thing.getClass());
        assertTrue(LibrarySample.missing instanceof TestObjectCreationException);
    }

    @Test
    public void testRemoteUrlOfAPrimaryAndOfItsBackup() throws Exception
    {
        String space = spaceName("memberUrl");
        assertPassed(LauncherDriver.run(MemberUrlSample.class.getName() + " /./" + space
                + "?cluster_schema=partitioned-sync2backup&total_members=2,1 embedded", folder.getRoot()));
        // Each assertion's message is the URL itself, so a failure shows what was returned.
        assertTrue(MemberUrlSample.primaryUrl, MemberUrlSample.primaryUrl.startsWith("jini://*/" + space + "_container2/" + space + "?groups="));
        // The backup's container name is the primary's with _1 added.
        assertTrue(MemberUrlSample.backupUrl, MemberUrlSample.backupUrl.startsWith("jini://*/" + space + "_container2_1/" + space + "?groups="));
    }

    @Test
    public void testRunOutcomes() throws Exception
    {
        // none none fills the URL and mode positions of the line.
        assertFailed("Test invoked deprecated.setFailed()",
                LauncherDriver.run(SetFailedSample.class.getName() + " none none", folder.getRoot()));
        assertFailed("does not implement IGigaSpace, ITest, or IMapTest",
                LauncherDriver.run(NoRunSample.class.getName() + " none none", folder.getRoot()));
    }
}
