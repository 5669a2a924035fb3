/*
 * Forks the space-finder process on its own and reads what it prints to check that the member is
 * loaded with the URL, member name and serialized properties handed to buildProcessCommand.
 */
package com.mileren.framework.tgrid.exec.remote;

import static org.junit.Assert.assertTrue;

import com.mileren.tgrid.client.executor.AsyncCommandResult;
import com.mileren.tgrid.client.executor.Command;
import com.mileren.tgrid.client.executor.Executor;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpaceFinderProcessTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testForkedProcessLoadsTheMemberWithItsProperties() throws Exception
    {
        TestUnitConfiguration config = new TestUnitConfiguration(null, null, null, null, null, null, null, null, null);
        Properties properties = new Properties();
        properties.setProperty("space-config.engine.cache_size", "5000");
        // An empty value must survive serialization and reach the forked process, where it is
        // printed as empty=.
        properties.setProperty("empty", "");
        Command command = new SpaceFinderProcess().buildProcessCommand(config, "/./finderProcessSpace",
                folder.getRoot().getPath(), "finderProcessSpace_container:finderProcessSpace",
                new SpaceProperties(properties).serialize());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Everything the process prints is captured in memory and checked only after it ends.
        command.setOutputStreamRedirection(output);

        AsyncCommandResult result = Executor.executeAsync(command, folder.getRoot());
        try
        {
            // waitFor gives false if the process is still running after 30000 ms, which fails the
            // test.
            assertTrue("forked process did not end", result.waitFor(30000));
        }
        finally
        {
            // stop(true) sits in the finally block so it is called whether or not the wait
            // succeeded.
            result.stop(true);
        }
        String text = output.toString();
        assertTrue(text, text.contains("Space member: [finderProcessSpace_container:finderProcessSpace]"));
        assertTrue(text, text.contains("Loading member with url: /./finderProcessSpace"));
        assertTrue(text, text.contains("space-config.engine.cache_size=5000"));
        assertTrue(text, text.contains("empty="));
    }
}
