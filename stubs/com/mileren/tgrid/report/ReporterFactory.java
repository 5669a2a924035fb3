/* Stand-in for the grid test runner host (not served): creates reporters by class name. */
package com.mileren.tgrid.report;

import com.mileren.tgrid.client.suite.TestSuiteFactory;

public class ReporterFactory
{
    /**
     * Creates the reporter (public no-arg constructor), binds it to the suite factory and
     * initializes it.
     */
    public static AbstractReporter newInstance(String reporterClassName, TestSuiteFactory suiteFactory)
            throws ReporterException
    {
        AbstractReporter reporter;
        try
        {
            Class<?> reporterClass = Class.forName(reporterClassName, true, Thread.currentThread().getContextClassLoader());
            reporter = (AbstractReporter) reporterClass.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new ReporterException("Failed to create reporter: " + reporterClassName, e);
        }
        reporter.setTestSuiteFactory(suiteFactory);
        reporter.init();
        return reporter;
    }
}
