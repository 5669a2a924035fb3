/*
 * Calls SpaceLoaderProcess.main in this JVM with a space URL and comma-separated key=value
 * properties. It then finds the space by name and checks that exactly those two properties sit on
 * its URL, the dotted key kept whole. main without arguments is expected to fail on the missing
 * first one.
 */
package com.mileren.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceFinder;

import java.util.Properties;

import org.junit.Test;

public class SpaceLoaderProcessTest
{
    @Test
    public void testMainLoadsTheSpaceWithTheGivenProperties() throws Exception
    {
        SpaceLoaderProcess.main(new String[] {"/./loaderProcessSpace", "a=1,space-config.engine.cache_size=5000"});
        IJSpace space = (IJSpace) SpaceFinder.find("jini://*/*/loaderProcessSpace");
        try
        {
            Properties custom = space.getURL().getCustomProperties();
            assertEquals(2, custom.size());
            assertEquals("1", custom.getProperty("a"));
            assertEquals("5000", custom.getProperty("space-config.engine.cache_size"));
        }
        finally
        {
            // Shuts the space down even when an assertion fails.
            space.getDirectProxy().shutdown();
        }

        try
        {
            SpaceLoaderProcess.main(new String[0]);
            fail("main without a URL");
        }
        catch (ArrayIndexOutOfBoundsException expected)
        {
        }
    }
}
