/* Stand-in for the grid test runner host (not served): the outcome of launching a test unit. */
package com.mileren.tgrid.client.launcher;

import com.mileren.tgrid.client.PlatformCapability;

import java.io.Serializable;

public interface ITestUnitResult<T extends ITestUnit> extends Serializable
{
    T getTestUnit();

    boolean isPassed();

    /**
     * @return the stack trace text of the failure; null when the test did not fail
     */
    String getException();

    /**
     * @return run time in milliseconds
     */
    long getDuration();

    /**
     * @return the machine and JVM the test ran on
     */
    PlatformCapability getPlatformCapability();
}
