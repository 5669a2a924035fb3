/* Stand-in for the grid test runner host (not served): how one test unit is launched. */
package com.mileren.tgrid.client.launcher;

import com.mileren.tgrid.client.PlatformCapability;
import com.mileren.tgrid.client.suite.SuiteDescriptor;

import java.io.Serializable;
import java.util.Properties;

/**
 * Launch settings of a test unit: launcher class, test arguments, the system properties ("-Dk=v"
 * separated by spaces) of the client (the test), the JVM arguments, system properties and class
 * path of the servers it forks, space properties, platform requirements, timeout and folders. A
 * suite keeps a default configuration and each unit gets a {@link #clone()} of it.
 */
public class TestUnitConfiguration implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String testLauncherClassName;
    private String serverJvmArgs;
    private String clientSystemProp;
    private String serverSystemProp;
    private String serverClasspath;
    private Properties spaceProperties;
    private String[] args;
    private PlatformCapability platformCapability = new PlatformCapability();
    private long timeout;
    private String testDirPath;
    private String baseBuildDir;
    private SuiteDescriptor suiteDescriptor;

    /**
     * A null <code>spaceProperties</code> or <code>args</code> is taken as empty. The client's JVM
     * arguments and class path are not kept: the test runs in the runner's JVM.
     */
    public TestUnitConfiguration(String testLauncherClassName, String clientJvmArgs, String serverJvmArgs,
            String clientSystemProp, String serverSystemProp, String clientClasspath, String serverClasspath,
            Properties spaceProperties, String[] args)
    {
        this.testLauncherClassName = testLauncherClassName;
        this.serverJvmArgs = serverJvmArgs;
        this.clientSystemProp = clientSystemProp;
        this.serverSystemProp = serverSystemProp;
        this.serverClasspath = serverClasspath;
        this.spaceProperties = spaceProperties != null ? spaceProperties : new Properties();
        this.args = args != null ? args : new String[0];
    }

    public String getTestLauncherClassName()
    {
        return testLauncherClassName;
    }

    public void setTestLauncherClassName(String testLauncherClassName)
    {
        this.testLauncherClassName = testLauncherClassName;
    }

    public String[] getArgs()
    {
        return args;
    }

    public void setArgs(String[] args)
    {
        this.args = args;
    }

    public String getServerJvmArgs()
    {
        return serverJvmArgs;
    }

    public String getClientSystemProp()
    {
        return clientSystemProp;
    }

    public void setClientSystemProp(String clientSystemProp)
    {
        this.clientSystemProp = clientSystemProp;
    }

    public String getServerSystemProp()
    {
        return serverSystemProp;
    }

    public String getServerClasspath()
    {
        return serverClasspath;
    }

    public Properties getSpaceProperties()
    {
        return spaceProperties;
    }

    public PlatformCapability getPlatformCapability()
    {
        return platformCapability;
    }

    /**
     * @return the longest time, in milliseconds, a launcher waits for the test's own processes
     */
    public long getTimeout()
    {
        return timeout;
    }

    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    /**
     * @return the folder of this test unit, for its logs and working files
     */
    public String getTestDirPath()
    {
        return testDirPath;
    }

    public void setTestDirPath(String testDirPath)
    {
        this.testDirPath = testDirPath;
    }

    /**
     * @return the folder of the build under test
     */
    public String getBaseBuildDir()
    {
        return baseBuildDir;
    }

    public void setBaseBuildDir(String baseBuildDir)
    {
        this.baseBuildDir = baseBuildDir;
    }

    /**
     * @return the QA folder of the build under test, "&lt;base build dir&gt;/QA"
     */
    public String getQADir()
    {
        return baseBuildDir + "/QA";
    }

    public SuiteDescriptor getSuiteDescriptor()
    {
        return suiteDescriptor;
    }

    public void setSuiteDescriptor(SuiteDescriptor suiteDescriptor)
    {
        this.suiteDescriptor = suiteDescriptor;
    }

    /**
     * The arguments, space properties and platform capability are copied; the suite descriptor is
     * shared.
     */
    @Override
    public TestUnitConfiguration clone()
    {
        try
        {
            TestUnitConfiguration copy = (TestUnitConfiguration) super.clone();
            copy.args = args.clone();
            copy.spaceProperties = (Properties) spaceProperties.clone();
            copy.platformCapability = platformCapability.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
