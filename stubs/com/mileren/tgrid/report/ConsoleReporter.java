/* Stand-in for the grid test runner host (not served): prints test results on the console. */
package com.mileren.tgrid.report;

import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.TestSuiteFactory;

import java.util.List;

public class ConsoleReporter extends AbstractReporter<TestSuiteFactory>
{
    /**
     * Prints "seq. status - test", then the failure when there is one.
     */
    @Override
    public void onTestFinished(int seqId, ITestUnitResult testResult)
    {
        super.onTestFinished(seqId, testResult);
        System.out.println(seqId + ". " + getStatusFormat(testResult) + " - " + testResult.getTestUnit());
        if (testResult.getException() != null)
            System.out.println(testResult.getException());
    }

    /**
     * Prints the totals of the run.
     */
    @Override
    public void generate(List<ITestUnitResult> testResults)
    {
        System.out.println("Tests: " + getTotalPermTests() + ", passed: " + getTotalPermPassedTests()
                + ", failed: " + getTotalPermFailedTests() + ", success rate: " + getSuccessRate() + "%");
    }
}
