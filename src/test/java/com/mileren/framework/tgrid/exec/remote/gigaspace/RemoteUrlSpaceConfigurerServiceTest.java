/*
 * Drives RemoteUrlSpaceConfigurerService through the life of one forked space member: fork with
 * custom properties, heap dump, kill, refork, disconnect and reconnect calls, then discardAll. The
 * member is addressed by the name taken from its space proxy. kill and refork must alternate:
 * refork works only after a kill, and a kill works only once. The configurer's destroyed() state
 * follows the member. The number of child processes of this JVM must be back where it started
 * after discardAll. The member's log file is read last for the lines it wrote on each disconnect
 * and reconnect.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.j_spaces.core.IJSpace;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteUrlSpaceConfigurerServiceTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testForkedMemberIsDumpedKilledAndReforked() throws Exception
    {
        TestUnitConfiguration config = new TestUnitConfiguration(null, null, null, null, null, null, null, null, null);
        RemoteUrlSpaceConfigurer configurer = new RemoteUrlSpaceConfigurer(config);
        File log = new File(folder.getRoot(), "member.log");
        // The forked member's output goes to this file, which is polled below for the disconnect
        // and reconnect lines.
        configurer.setOutputStreamFileName(log.getPath());
        Properties properties = new Properties();
        properties.setProperty("space-config.engine.cache_size", "77");
        RemoteUrlSpaceConfigurerService service = new RemoteUrlSpaceConfigurerService();
        // Child processes of this JVM before anything is forked; the same count is expected at the
        // end, so every forked member must be gone by then.
        long children = ProcessHandle.current().children().count();
        // the process of an earlier getSpace is stopped with the configurer's latest one
        configurer.getSpace("/./earlierSpace");

        RemoteSpaceResult result = service.fork(configurer, "/./configurerServiceSpace", properties);
        String text = "";
        IJSpace space = result.getSpaceProxy();
        try
        {
            String member = RemoteUrlSpaceConfigurerService.extractMemberName(space);
            assertEquals("configurerServiceSpace_container:configurerServiceSpace", member);
            assertEquals("77", space.getURL().getCustomProperties().getProperty("space-config.engine.cache_size"));
            // The RuntimeMXBean name starts with this JVM's pid and '@', so a match would mean the
            // member runs in this JVM.
            assertFalse("the member must run in another JVM",
                    ManagementFactory.getRuntimeMXBean().getName().startsWith(result.getPid() + "@"));

            File dumps = folder.newFolder("dumps");
            service.generateHeapDump(member, dumps.getPath());
            // Exactly one file, an .hprof heap dump, is expected in the fresh dumps folder.
            assertEquals(1, dumps.listFiles().length);
            assertTrue(dumps.listFiles()[0].getName().endsWith(".hprof"));

            try
            {
                // A member that is still running cannot be reforked and must throw
                // IllegalStateException.
                service.refork(member);
                fail("refork of a live member");
            }
            catch (IllegalStateException expected)
            {
            }
            // kill returns true for the running member and leaves the configurer destroyed; a
            // second kill of the same member must throw IllegalStateException.
            assertTrue(service.kill(member));
            assertTrue(configurer.destroyed());
            try
            {
                service.kill(member);
                fail("second kill of a member");
            }
            catch (IllegalStateException expected)
            {
            }

            // After the kill, refork starts the member again with the same properties, cache_size
            // 77 here, and gives a new result with its own pid.
            result = service.refork(member);
            space = result.getSpaceProxy();
            assertFalse(configurer.destroyed());
            assertEquals("77", space.getURL().getCustomProperties().getProperty("space-config.engine.cache_size"));

            // done by the member's own JVM, which logs each pid
            service.disconnectSpace(member, result.getPid());
            service.reconnectSpace(member, result.getPid());
            // a space name reaches the member of that space
            service.disconnectSpace("configurerServiceSpace", result.getPid());
            service.reconnectSpace("configurerServiceSpace", result.getPid());
            // the member's output reaches the log through a pipe: wait for it before the member ends
            text = new String(Files.readAllBytes(log.toPath()));
            // Polls up to 100 times at 100 ms, about ten seconds, until the last reconnect line
            // appears; text keeps whatever was read last.
            for (int i = 0; i < 100 && !text.contains("reconnecting space [ configurerServiceSpace ]"); i++)
            {
                Thread.sleep(100);
                text = new String(Files.readAllBytes(log.toPath()));
            }
        }
        finally
        {
            // discardAll runs first and the proxy shutdown after it, both even when an assertion
            // failed.
            service.discardAll();
            space.getDirectProxy().shutdown();
        }
        // After discardAll the configurer is destroyed again, as it was after kill.
        assertTrue(configurer.destroyed());
        assertEquals(children, ProcessHandle.current().children().count());
        String member = "configurerServiceSpace_container:configurerServiceSpace";
        // result now holds the reforked member, so these lines must carry the refork's pid.
        assertTrue(text, text.contains("disconnecting space [ " + member + " ] from these pid [ " + result.getPid() + " ]"));
        assertTrue(text, text.contains("reconnecting space [ " + member + " ] from these pid [ " + result.getPid() + " ]"));
        assertTrue(text, text.contains("disconnecting space [ configurerServiceSpace ] from these pid [ " + result.getPid() + " ]"));
        assertTrue(text, text.contains("reconnecting space [ configurerServiceSpace ] from these pid [ " + result.getPid() + " ]"));
    }
}
