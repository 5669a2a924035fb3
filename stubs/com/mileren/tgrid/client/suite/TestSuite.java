/* Stand-in for the grid test runner host (not served): a suite of test units built from a descriptor. */
package com.mileren.tgrid.client.suite;

import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The test units of a run. Built by {@link #newInstance(String)} from a suite descriptor file: the
 * descriptor's factory class is created and fills the suite. Every unit added gets its own test
 * folder, &lt;base build dir&gt;/QA/status/&lt;n&gt;_&lt;test class&gt; (n counts from 1 in suite order),
 * unless its configuration already names one.
 */
public class TestSuite
{
    private final SuiteDescriptor suiteDescriptor;
    private final TestUnitConfiguration defaultTestConfig;
    private final List<ITestUnit> tests = new ArrayList<ITestUnit>();
    private TestSuiteFactory suiteFactory;

    private TestSuite(SuiteDescriptor suiteDescriptor)
    {
        this.suiteDescriptor = suiteDescriptor;
        this.defaultTestConfig = buildDefaultTestConfig(suiteDescriptor);
    }

    /**
     * Reads the suite descriptor file and builds the suite from it.
     */
    public static TestSuite newInstance(String descriptorFile) throws TestSuiteConfigurationException
    {
        SuiteDescriptor descriptor;
        try
        {
            descriptor = SuiteDescriptor.load(new File(descriptorFile));
        }
        catch (IOException e)
        {
            throw new TestSuiteConfigurationException("Failed to read suite descriptor: " + descriptorFile, e);
        }
        return newInstance(descriptor);
    }

    /**
     * Creates the descriptor's suite factory and lets it fill a new suite.
     */
    public static TestSuite newInstance(SuiteDescriptor descriptor) throws TestSuiteConfigurationException
    {
        String factoryClassName = descriptor.getSuiteFactoryClassName();
        TestSuite testSuite = new TestSuite(descriptor);
        TestSuiteFactory factory;
        try
        {
            Class<?> factoryClass = Class.forName(factoryClassName, true, Thread.currentThread().getContextClassLoader());
            factory = (TestSuiteFactory) factoryClass.getDeclaredConstructor().newInstance();
            factory.init(descriptor, testSuite);
        }
        catch (Exception e)
        {
            throw new TestSuiteConfigurationException("Failed to create suite factory: " + factoryClassName, e);
        }
        testSuite.suiteFactory = factory;
        factory.newSuiteInstance(testSuite);
        return testSuite;
    }

    private static TestUnitConfiguration buildDefaultTestConfig(SuiteDescriptor descriptor)
    {
        Properties spaceProperties = new Properties();
        for (String key : descriptor.stringPropertyNames())
        {
            if (key.startsWith(SuiteDescriptor.SPACE_PROPERTY_PREFIX))
                spaceProperties.setProperty(key.substring(SuiteDescriptor.SPACE_PROPERTY_PREFIX.length()),
                        descriptor.getProperty(key));
        }
        TestUnitConfiguration config = new TestUnitConfiguration(
                descriptor.getProperty(SuiteDescriptor.LAUNCHER_CLASS),
                null,
                descriptor.getProperty(SuiteDescriptor.SERVER_JVM_ARGS),
                descriptor.getProperty(SuiteDescriptor.CLIENT_SYSTEM_PROPS, ""),
                descriptor.getProperty(SuiteDescriptor.SERVER_SYSTEM_PROPS),
                null,
                descriptor.getProperty(SuiteDescriptor.SERVER_CLASSPATH),
                spaceProperties,
                new String[0]);
        config.setTimeout(Long.parseLong(descriptor.getProperty(SuiteDescriptor.TEST_TIMEOUT,
                String.valueOf(SuiteDescriptor.DEFAULT_TEST_TIMEOUT))));
        config.setBaseBuildDir(descriptor.getBaseBuildDir());
        config.setSuiteDescriptor(descriptor);
        return config;
    }

    /**
     * @return the configuration each unit's own configuration is cloned from
     */
    public TestUnitConfiguration getDefaultTestConfig()
    {
        return defaultTestConfig;
    }

    public void addTest(ITestUnit testUnit)
    {
        tests.add(testUnit);
        TestUnitConfiguration config = testUnit.getConfig();
        if (config.getTestDirPath() == null)
        {
            String folderName = tests.size() + "_" + testUnit.getClassName().replaceAll("[^A-Za-z0-9._-]", "_");
            config.setTestDirPath(config.getQADir() + "/status/" + folderName);
        }
    }

    public List<ITestUnit> getTests()
    {
        return tests;
    }

    public int testCount()
    {
        return tests.size();
    }

    public SuiteDescriptor getSuiteDescriptor()
    {
        return suiteDescriptor;
    }

    public TestSuiteFactory getSuiteFactory()
    {
        return suiteFactory;
    }

    @Override
    public String toString()
    {
        return "TestSuite[factory=" + suiteDescriptor.getSuiteFactoryClassName() + ", tests=" + tests.size() + "]";
    }
}
