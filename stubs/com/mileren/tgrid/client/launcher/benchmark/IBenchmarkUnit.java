/* Stand-in for the grid test runner host (not served): a test unit that runs a benchmark. */
package com.mileren.tgrid.client.launcher.benchmark;

import com.mileren.tgrid.client.launcher.ITestUnit;

public interface IBenchmarkUnit<C extends IBenchmarkConfig> extends ITestUnit
{
    C getBenchmarkConfig();
}
