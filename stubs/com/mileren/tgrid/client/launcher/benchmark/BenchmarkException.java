/* Stand-in for the grid test runner host (not served): a failure reported by a benchmark run. */
package com.mileren.tgrid.client.launcher.benchmark;

import com.mileren.tgrid.exception.NonTraceableException;

/**
 * Carries the failure text a benchmark process reported.
 */
public class BenchmarkException extends NonTraceableException
{
    private static final long serialVersionUID = 1L;

    public BenchmarkException(String message)
    {
        super(message);
    }
}
