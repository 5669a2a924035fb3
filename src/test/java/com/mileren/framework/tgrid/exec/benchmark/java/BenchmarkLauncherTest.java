/*
 * Builds a one-unit suite from a single permutation line with the Java BenchmarkFactory, using an
 * empty temporary folder as the base build folder. It runs that unit with LauncherDriver against
 * the embedded space named in the line, then checks that the run passes, that it reports the take
 * operation and that both throughputs are positive.
 */
package com.mileren.framework.tgrid.exec.benchmark.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.LauncherDriver.run;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.suiteDescriptor;

import com.mileren.framework.tgrid.exec.benchmark.BenchmarkResult;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.TestSuite;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds a benchmark suite with the Java {@link BenchmarkFactory} and runs its unit as the runner
 * does, through the launcher the factory names, against an embedded space.
 */
public class BenchmarkLauncherTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsBenchmarkOnEmbeddedSpace() throws Exception
    {
        // The permutation is one string split across two literals; the space in front of warmups
        // keeps it apart from embedded.
        List<ITestUnit> units = TestSuite.newInstance(suiteDescriptor(BenchmarkFactory.class, tmp.newFile(), tmp.newFolder(),
                "com.mileren.framework.DummyAbstractTest /./javaBenchmarkLauncherTest embedded"
                + " warmups=1 repeats=2 threads=2 executions=50 payload=16 txn-type=LOCAL")).getTests();
        assertEquals(1, units.size());

        ITestUnitResult result = run(units.get(0));

        // The exception text is the assertion message, so a failed run shows why it failed.
        assertTrue(result.getException(), result.isPassed());
        BenchmarkResult<?> benchmarkResult = (BenchmarkResult<?>) result;
        assertEquals("take", benchmarkResult.getOperationDescription());
        // toString is the message here, so a zero or negative throughput is reported together with
        // the whole result.
        assertTrue(benchmarkResult.toString(), benchmarkResult.getAvgThroughput() > 0);
        assertTrue(benchmarkResult.toString(), benchmarkResult.getTotalThroughput() > 0);
    }
}
