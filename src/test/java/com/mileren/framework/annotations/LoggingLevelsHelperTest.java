/*
 * Checks how LoggingLevelsHelper reads the server and client logging annotations, including those
 * on a superclass, and turns them into a JVM flag or into Properties. The test expects a -D prefix
 * and spaces around = to be stripped, and entries without = to be dropped.
 */
package com.mileren.framework.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class LoggingLevelsHelperTest
{
    private static final String SYSTEM_PROP = "com.mileren.framework.server.logging.levels";

    /**
     * broken and nokey have no =, so neither appears in any expected result.
     */
    @ServerLoggingLevels(loggingLevels = {"-Dcom.gs.core = FINE", "com.gs.lrmi=INFO", "broken"})
    @ClientLoggingLevels(loggingLevels = {"-Dcom.gs.client=FINEST", "nokey"})
    public static class Annotated
    {
    }

    /**
     * This class has no annotations of its own; the test expects the levels to be found on its
     * superclass.
     */
    public static class Inheriting extends Annotated
    {
    }

    @Test
    public void testServerLevelsReachTheServerThroughItsJvmFlag()
    {
        String flag = LoggingLevelsHelper.getServerLoggingLevelsSystemPropertyFromAnnotation(Inheriting.class);
        // The flag's value lists key=value pairs, each followed by a comma, with -D and spaces
        // stripped.
        assertEquals("-D" + SYSTEM_PROP + "=com.gs.core=FINE,com.gs.lrmi=INFO,", flag);

        // what the server JVM started with this flag reads back
        String saved = System.getProperty(SYSTEM_PROP);
        try
        {
            // Keeps what follows the first =, the value a JVM started with this flag would see for
            // the property.
            System.setProperty(SYSTEM_PROP, flag.substring(flag.indexOf('=') + 1));
            Properties expected = new Properties();
            expected.setProperty("com.gs.core", "FINE");
            expected.setProperty("com.gs.lrmi", "INFO");
            assertEquals(expected, LoggingLevelsHelper.getLoggingLevelsFromSystemProperty());
        }
        finally
        {
            // Puts the property back as it was, clearing it if it was unset.
            if (saved == null)
                System.clearProperty(SYSTEM_PROP);
            else
                System.setProperty(SYSTEM_PROP, saved);
        }
    }

    @Test
    public void testClientLevelsAndClassesWithoutLevels()
    {
        Properties expected = new Properties();
        expected.setProperty("com.gs.client", "FINEST");
        assertEquals(expected, LoggingLevelsHelper.getClientLoggingLevelsFromAnnotation(Inheriting.class));

        // Without the annotation, the server flag is null while the client levels are an empty
        // Properties.
        assertNull(LoggingLevelsHelper.getServerLoggingLevelsSystemPropertyFromAnnotation(Object.class));
        assertTrue(LoggingLevelsHelper.getClientLoggingLevelsFromAnnotation(Object.class).isEmpty());
    }
}
