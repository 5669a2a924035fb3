/*
 * Runs a forked space member through RemoteSpaceFinderService and checks the order its kill and
 * refork calls must follow. A running member cannot be reforked, and a killed member cannot be
 * killed again; both cases throw IllegalStateException. A member name the service never forked
 * makes both calls throw IllegalArgumentException. The finder stays undestroyed while the member
 * runs or has been reforked. killAll must destroy the finder and leave this JVM with as many child
 * processes as it had at the start.
 */
package com.mileren.framework.tgrid.exec.remote.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.j_spaces.core.IJSpace;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteSpaceFinderServiceTest
{
    /**
     * A member name no fork produced; it tells an unknown member apart from a known one in the
     * wrong state.
     */
    private static final String UNKNOWN = "nobody_container:nobody";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testMemberMustBeKilledBeforeRefork() throws Exception
    {
        TestUnitConfiguration config = new TestUnitConfiguration(null, null, null, null, null, null, null, null, null);
        RemoteSpaceFinder finder = new RemoteSpaceFinder(config);
        // The forked member's output goes to a log file in the temporary folder.
        finder.setOutputStreamFileName(new File(folder.getRoot(), "finder.log").getPath());
        Properties properties = new Properties();
        properties.setProperty("space-config.engine.cache_size", "77");
        RemoteSpaceFinderService service = new RemoteSpaceFinderService();
        long children = ProcessHandle.current().children().count();
        // the process of an earlier find is stopped with the finder's latest one
        finder.find("/./earlierSpace");

        IJSpace space = service.fork(finder, "/./finderServiceSpace", properties);
        try
        {
            String member = RemoteSpaceFinderService.extractMemberName(space);
            assertEquals("finderServiceSpace_container:finderServiceSpace", member);
            // A running member leaves the finder undestroyed.
            assertFalse(finder.destroyed());
            try
            {
                service.refork(member);
                fail("refork of a live member");
            }
            catch (IllegalStateException expected)
            {
            }

            assertTrue(service.kill(member));
            try
            {
                service.kill(member);
                fail("second kill of a member");
            }
            catch (IllegalStateException expected)
            {
            }
            try
            {
                // Unlike a second kill of a known member, an unknown name throws
                // IllegalArgumentException.
                service.kill(UNKNOWN);
                fail("kill of an unknown member");
            }
            catch (IllegalArgumentException expected)
            {
            }
            try
            {
                service.refork(UNKNOWN);
                fail("refork of an unknown member");
            }
            catch (IllegalArgumentException expected)
            {
            }

            // After the kill, refork brings the member back with the same properties it was forked
            // with.
            space = service.refork(member);
            assertFalse(finder.destroyed());
            assertEquals("77", space.getURL().getCustomProperties().getProperty("space-config.engine.cache_size"));
        }
        finally
        {
            // killAll stops the reforked member, and the proxy is shut down after it even when an
            // assertion failed.
            service.killAll();
            space.getDirectProxy().shutdown();
        }
        assertTrue(finder.destroyed());
        // The count taken before forking must come back, so no forked process outlives killAll.
        assertEquals(children, ProcessHandle.current().children().count());
    }
}
