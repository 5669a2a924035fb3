/* Stand-in for the grid test runner host (not served): the outcome of a benchmark run. */
package com.mileren.tgrid.client.launcher.benchmark;

/**
 * What a benchmark run measured. Implementations are test results as well.
 */
public interface IBenchmarkUnitResult
{
    String getOperationDescription();

    double getAvgThroughput();

    double getTotalThroughput();

    /**
     * @return the stack trace text of the failure; null when the benchmark did not fail
     */
    String getException();
}
