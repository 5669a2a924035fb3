/* Stand-in for the grid test runner host (not served): base of the factories that fill a suite. */
package com.mileren.tgrid.client.suite;

import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Fills a {@link TestSuite} with test units. A factory is created by name from the suite descriptor
 * (public no-arg constructor) and then asked once, through {@link #newSuiteInstance(TestSuite)}, to
 * add its units.
 */
public abstract class TestSuiteFactory
{
    private SuiteDescriptor suiteDescriptor;
    private TestSuite testSuite;
    private JarFile suiteJar;

    /**
     * Opens the suite jar named by the descriptor, if any.
     */
    void init(SuiteDescriptor suiteDescriptor, TestSuite testSuite) throws IOException
    {
        this.suiteDescriptor = suiteDescriptor;
        this.testSuite = testSuite;
        String jarPath = suiteDescriptor.getProperty(SuiteDescriptor.SUITE_JAR);
        if (jarPath != null)
            this.suiteJar = new JarFile(jarPath);
    }

    /**
     * Adds the suite's test units to <code>testSuite</code>.
     */
    protected abstract void newSuiteInstance(TestSuite testSuite) throws TestSuiteConfigurationException;

    public SuiteDescriptor getSuiteDescriptor()
    {
        return suiteDescriptor;
    }

    public TestSuite getTestSuite()
    {
        return testSuite;
    }

    /**
     * @return the open suite jar; null when the descriptor names none
     */
    public JarFile getSuiteJar()
    {
        return suiteJar;
    }
}
