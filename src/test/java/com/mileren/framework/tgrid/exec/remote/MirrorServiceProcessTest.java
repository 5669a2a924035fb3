/*
 * Checks how MirrorServiceProcess turns a space URL into a mirror member in two ways: forked into
 * its own process through load(), and inside this JVM through loadEmbedded(). Each case reads the
 * custom properties of the returned space's URL. It expects the cluster name, the partition count
 * and the backups per partition to come from the URL's space name, cluster_schema and
 * total_members. Both tests end the mirror with kill(). The forked case also shuts the space down
 * through its direct proxy. The embedded case runs with the shutdown-hook property set to true and
 * then puts back its earlier value.
 */
package com.mileren.framework.tgrid.exec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.j_spaces.core.IJSpace;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MirrorServiceProcessTest
{
    private static final String SHUTDOWN_HOOK_DISABLED = "com.mileren.framework.shutdownhook.disabled";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testForkedMirrorTakesTheClusterOfTheSpaceUrl() throws Exception
    {
        TestUnitConfiguration config = newConfig();
        // The mirror writes its log to space-logs/mirror-service.log under the test folder, as
        // asserted below, so that folder is created beforehand.
        new File(folder.getRoot(), "space-logs").mkdir();
        // total_members=2,1 is expected to give 2 partitions and 1 backup per partition, and the
        // space name mySpace becomes the cluster name.
        MirrorServiceProcess mirror = new MirrorServiceProcess(config, new Properties(),
                "jini://*/*/mySpace?cluster_schema=partitioned-sync2backup&total_members=2,1");
        IJSpace space = mirror.load();
        try
        {
            // The member name is the fixed mirror-service_container:mirror-service, not one
            // derived from mySpace.
            assertEquals("mirror-service_container:mirror-service", space.getURL().getMemberName());
            Properties custom = space.getURL().getCustomProperties();
            assertEquals("mySpace", custom.getProperty("space-config.mirror-service.cluster.name"));
            assertEquals("2", custom.getProperty("space-config.mirror-service.cluster.partitions"));
            assertEquals("1", custom.getProperty("space-config.mirror-service.cluster.backups-per-partition"));
            assertEquals("true", custom.getProperty("isMirror"));
            assertTrue(new File(folder.getRoot(), "space-logs/mirror-service.log").isFile());
            // A second load() must return the very same proxy instead of forking another process.
            assertTrue(mirror.load() == space);
        }
        finally
        {
            // kill() comes before the proxy shutdown, and both run even when an assertion fails.
            mirror.kill();
            space.getDirectProxy().shutdown();
        }
    }

    @Test
    public void testEmbeddedMirrorCountsPartitionsAndBackups() throws Exception
    {
        // setProperty returns the earlier value, or null if there was none, and the finally block
        // uses it to restore or clear the property.
        String hookDisabled = System.setProperty(SHUTDOWN_HOOK_DISABLED, "true");
        try
        {
            // no backups given: none per partition
            MirrorServiceProcess mirror = new MirrorServiceProcess(newConfig(), new Properties(),
                    "/./other?cluster_schema=partitioned&total_members=3");
            // With total_members=3 and no comma part, the test expects 3 partitions and 0 backups
            // per partition.
            IJSpace space = mirror.loadEmbedded();
            Properties custom = space.getURL().getCustomProperties();
            assertEquals("other", custom.getProperty("space-config.mirror-service.cluster.name"));
            assertEquals("3", custom.getProperty("space-config.mirror-service.cluster.partitions"));
            assertEquals("0", custom.getProperty("space-config.mirror-service.cluster.backups-per-partition"));
            mirror.kill();
            try
            {
                // After kill() any call on the old proxy must throw RemoteException, and reaching
                // fail means the member still answers.
                space.count(null, null);
                fail("the embedded mirror still runs after kill");
            }
            catch (RemoteException expected)
            {
            }

            // no cluster schema: the cluster name only
            mirror = new MirrorServiceProcess(newConfig(), new Properties(), "/./single?groups=g");
            // The properties are taken from the URL before kill() and checked after it: a URL
            // without cluster_schema must give only the cluster name and no partitions key.
            custom = mirror.loadEmbedded().getURL().getCustomProperties();
            mirror.kill();
            assertEquals("single", custom.getProperty("space-config.mirror-service.cluster.name"));
            assertFalse(custom.containsKey("space-config.mirror-service.cluster.partitions"));
        }
        finally
        {
            if (hookDisabled == null)
                System.clearProperty(SHUTDOWN_HOOK_DISABLED);
            else
                System.setProperty(SHUTDOWN_HOOK_DISABLED, hookDisabled);
        }
    }

    private TestUnitConfiguration newConfig()
    {
        // All nine constructor arguments are null; only the test folder path is set, and the
        // forked mirror's space-logs folder lives under it.
        TestUnitConfiguration config = new TestUnitConfiguration(null, null, null, null, null, null, null, null, null);
        config.setTestDirPath(folder.getRoot().getPath());
        return config;
    }
}
