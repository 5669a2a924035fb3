/* Stand-in for the grid test runner host (not served): base of the launchers that run one test unit. */
package com.mileren.tgrid.client.launcher;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;

/**
 * Runs one test unit. The runner creates the launcher named by the unit's configuration (public
 * no-arg constructor) and calls, in this order: {@link #init(ITestUnit)}, {@link #setEnv()},
 * {@link #launch()} (past the unit's timeout, {@link #generateDump()}) and, whatever happened
 * before, {@link #tearDown()}.
 */
public abstract class AbstractTestLauncher<T extends ITestUnit>
{
    private T testUnit;

    /**
     * Hands the unit to the launcher and creates the unit's test folder
     * (<code>getTestUnit().getConfig().getTestDirPath()</code>) when it is set.
     */
    public void init(T testUnit)
    {
        this.testUnit = testUnit;
        String testDirPath = testUnit.getConfig().getTestDirPath();
        if (testDirPath != null)
            new File(testDirPath).mkdirs();
    }

    public T getTestUnit()
    {
        return testUnit;
    }

    /**
     * Prepares what the test needs before it runs.
     */
    public abstract void setEnv() throws Exception;

    /**
     * Runs the test itself; returning normally means it passed.
     */
    public abstract void execute() throws Exception;

    /**
     * Releases what {@link #setEnv()} prepared.
     */
    public abstract void tearDown();

    /**
     * Takes the dumps that show what a unit past its timeout is doing; the runner calls it before it
     * fails the unit. Nothing to dump here.
     */
    public void generateDump()
    {
    }

    /**
     * Runs {@link #execute()} and turns its outcome into a result; a failure is recorded, never
     * thrown.
     */
    public ITestUnitResult<T> launch()
    {
        TestResult<T> result = new TestResult<T>(testUnit);
        try
        {
            execute();
            result.setPassed();
        }
        catch (Throwable th)
        {
            TGridHelper.stripStackTrace(th, AbstractTestLauncher.class.getName(), "launch");
            result.setException(th);
        }
        return result;
    }
}
