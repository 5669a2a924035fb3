/* Stand-in for the grid test runner host (not served): the outcome of launching a test unit. */
package com.mileren.tgrid.client.launcher;

import com.mileren.tgrid.client.PlatformCapability;
import com.mileren.tgrid.tools.TGridHelper;

/**
 * Times the run from construction until the outcome is set, and records the machine it ran on. A
 * failure is kept as its stack trace text so results travel and persist as plain data.
 */
public class TestResult<T extends ITestUnit> implements ITestUnitResult<T>
{
    private static final long serialVersionUID = 1L;

    private final T testUnit;
    private final PlatformCapability platformCapability;
    private final long startTime;
    private long endTime;
    private boolean passed;
    private String exception;

    public TestResult(T testUnit)
    {
        this.testUnit = testUnit;
        this.platformCapability = PlatformCapability.getCurrent();
        this.startTime = System.currentTimeMillis();
    }

    public T getTestUnit()
    {
        return testUnit;
    }

    public void setPassed()
    {
        passed = true;
        exception = null;
        endTime = System.currentTimeMillis();
    }

    /**
     * Marks the test failed; a later call replaces the failure recorded before.
     */
    public void setException(Throwable th)
    {
        passed = false;
        exception = TGridHelper.getStackTrace(th);
        endTime = System.currentTimeMillis();
    }

    public boolean isPassed()
    {
        return passed;
    }

    public String getException()
    {
        return exception;
    }

    /**
     * @return the time from construction until the outcome was set, or until now while unset
     */
    public long getDuration()
    {
        return (endTime == 0 ? System.currentTimeMillis() : endTime) - startTime;
    }

    public PlatformCapability getPlatformCapability()
    {
        return platformCapability;
    }

    /**
     * @return the text of the test unit (for permutation units, the permutation line)
     */
    public String getPermutation()
    {
        return String.valueOf(testUnit);
    }

    protected void appendKeyValue(StringBuffer sb, String key, Object value)
    {
        sb.append(", ").append(key).append('=').append(value);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("test=").append(getPermutation());
        appendKeyValue(sb, "status", isPassed() ? "PASSED" : "FAILED");
        appendKeyValue(sb, "duration", TGridHelper.clockFormat(getDuration()));
        return sb.toString();
    }
}
