/* Stand-in for the grid test runner host (not served): one test of a suite. */
package com.mileren.tgrid.client.launcher;

import java.io.Serializable;

/**
 * One test of a suite: the test class and the configuration it is launched with.
 */
public interface ITestUnit extends Serializable
{
    String getClassName();

    TestUnitConfiguration getConfig();
}
