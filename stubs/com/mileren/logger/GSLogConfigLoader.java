/* Stand-in for the space (data grid) host (not served): applies logging levels to java.util.logging. */
package com.mileren.logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies logging levels given as properties, e.g. "com.mileren.core.level=FINE" or
 * "com.mileren.core=FINE": the logger named by the key (without a trailing ".level") gets the
 * level. The handlers of the root logger are opened to all levels, so the loggers' own levels
 * decide what is printed.
 */
public class GSLogConfigLoader
{
    private static final String LEVEL_SUFFIX = ".level";

    private static final GSLogConfigLoader LOADER = new GSLogConfigLoader();

    /**
     * Loggers whose level was set; held so they are not collected and their level lost.
     */
    private final List<Logger> configuredLoggers = new ArrayList<Logger>();

    private GSLogConfigLoader()
    {
    }

    /**
     * Applies the given levels and returns the JVM's loader. A level name that is not valid
     * throws IllegalArgumentException.
     */
    public static GSLogConfigLoader getLoader(Properties loggingLevels)
    {
        LOADER.apply(loggingLevels);
        return LOADER;
    }

    private synchronized void apply(Properties loggingLevels)
    {
        if (loggingLevels.isEmpty())
        {
            return;
        }
        for (Handler handler : Logger.getLogger("").getHandlers())
        {
            handler.setLevel(Level.ALL);
        }
        for (String key : loggingLevels.stringPropertyNames())
        {
            String loggerName = key.endsWith(LEVEL_SUFFIX) ? key.substring(0, key.length() - LEVEL_SUFFIX.length()) : key;
            Logger logger = Logger.getLogger(loggerName);
            logger.setLevel(Level.parse(loggingLevels.getProperty(key).trim()));
            configuredLoggers.add(logger);
        }
    }
}
