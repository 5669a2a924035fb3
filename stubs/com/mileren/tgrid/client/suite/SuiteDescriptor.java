/* Stand-in for the grid test runner host (not served): the suite descriptor, a properties file. */
package com.mileren.tgrid.client.suite;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The description a suite is built from: a plain properties file naming the suite factory and its
 * arguments, the suite jar, the defaults of every test unit configuration, the reporters, the
 * package filters the factory reads and the build properties reporters read (<code>SuiteType</code>,
 * <code>Build-Version</code>, <code>Build-FileName</code>, <code>Build-Url</code>,
 * <code>Git-Revision</code>...). Relative paths are taken from the working directory.
 */
public class SuiteDescriptor extends Properties
{
    private static final long serialVersionUID = 1L;

    /** Class name of the {@link TestSuiteFactory} that fills the suite (required). */
    public static final String FACTORY_CLASS = "tgrid-suite-factory-class";
    /** Argument string handed to the factory. */
    public static final String FACTORY_ARGS = "tgrid-suite-factory-args";
    /** The suite jar (test classes and permutation files). */
    public static final String SUITE_JAR = "tgrid-suite-jar";
    /** Class path the factory loads test classes from, entries separated by the path separator. */
    public static final String CLIENT_CLASSPATH = "tgrid-suite-client-classpath";
    /** Default launcher class of the test units. */
    public static final String LAUNCHER_CLASS = "tgrid-suite-launcher-class";
    /** Reporter class names, separated by commas. */
    public static final String REPORTERS = "tgrid-suite-reporters";
    /** Test timeout in milliseconds (default 600000). */
    public static final String TEST_TIMEOUT = "tgrid-suite-test-timeout";
    /** Folder of the build under test (default: &lt;root&gt;/local-builds/build_&lt;Build-Version&gt;). */
    public static final String BASE_BUILD_DIR = "tgrid-suite-base-build-dir";
    public static final String SERVER_JVM_ARGS = "tgrid-suite-server-jvm-args";
    public static final String CLIENT_SYSTEM_PROPS = "tgrid-suite-client-system-props";
    public static final String SERVER_SYSTEM_PROPS = "tgrid-suite-server-system-props";
    public static final String SERVER_CLASSPATH = "tgrid-suite-server-classpath";
    /** Prefix of the space properties of the test units: tgrid-space-property.&lt;name&gt;=value. */
    public static final String SPACE_PROPERTY_PREFIX = "tgrid-space-property.";

    static final long DEFAULT_TEST_TIMEOUT = 600000L;

    public static SuiteDescriptor load(File file) throws IOException
    {
        SuiteDescriptor descriptor = new SuiteDescriptor();
        InputStream in = new FileInputStream(file);
        try
        {
            descriptor.load(in);
        }
        finally
        {
            in.close();
        }
        return descriptor;
    }

    public String getSuiteFactoryClassName()
    {
        return getProperty(FACTORY_CLASS);
    }

    /**
     * @return the factory's argument string; empty when none is given
     */
    public String getSuiteFactoryArgs()
    {
        return getProperty(FACTORY_ARGS, "");
    }

    public String getClientClasspath()
    {
        return getProperty(CLIENT_CLASSPATH);
    }

    public String getBaseBuildDir()
    {
        return getProperty(BASE_BUILD_DIR,
                TGridHelper.getTGridRootDir() + "/local-builds/build_" + getProperty("Build-Version"));
    }

    /**
     * One "key = value" line per property, sorted by key.
     */
    @Override
    public synchronized String toString()
    {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (String key : stringPropertyNames())
            sorted.put(key, getProperty(key));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet())
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        return sb.toString();
    }
}
