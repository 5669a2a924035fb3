/*
 * Checks that C++ benchmark units, built from permutation lines by the C++ BenchmarkFactory and
 * run with LauncherDriver, turn the native program's XML into BenchmarkResult values or into
 * failures. setUp lays out a fake build: a do-nothing excel producer script under QA and a
 * benchmark script in the fake C++ installation. Each test first writes results/<testName>.xml and
 * then builds its suite. The script copies that file to BenchmarkResults.xml and touches the
 * benchmarkResult marker only when the file exists. A test name with no prepared file therefore
 * leaves neither the results file nor the marker behind.
 */
package com.mileren.framework.tgrid.exec.benchmark.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.LauncherDriver.run;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.fakeCppInstallation;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.suiteDescriptor;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.write;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.writeScript;

import com.mileren.framework.tgrid.exec.benchmark.BenchmarkResult;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.benchmark.BenchmarkException;
import com.mileren.tgrid.client.suite.TestSuite;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs C++ benchmark permutations built by the C++ {@link BenchmarkFactory} through the launcher it
 * names. The native benchmark is a shell script in a fake installation next to the QA folder: it
 * copies the BenchmarkResults.xml prepared for its test name and leaves the benchmarkResult marker.
 */
public class BenchmarkLauncherTest
{

    /**
     * Each test gets a fresh temporary root; the build folder, the permutation files and every
     * script live under it and are removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File buildDir;
    /**
     * The script reads from $JSHOMEDIR/cpp/results, so files written here are found only when the
     * launcher's environment points JSHOMEDIR at the mileren-xap folder under buildDir.
     */
    private File resultsDir;

    @Before
    public void setUp() throws IOException
    {
        buildDir = tmp.newFolder("build");
        File excelProducer = new File(buildDir, "QA/cpp/excelProducer/excel_producer.sh");
        // FileWriter does not create missing parent folders, so QA/cpp/excelProducer must exist
        // before the script is written.
        excelProducer.getParentFile().mkdirs();
        writeScript(excelProducer, "#!/bin/sh\nexit 0\n");
        File cppDir = fakeCppInstallation(buildDir);
        resultsDir = new File(cppDir, "results");
        // ${10} is the tenth argument, the test name; with no matching prepared file the script
        // exits without output, which is what the silent case depends on.
        writeScript(new File(cppDir, "bin/linux/gcc/benchmark"), "#!/bin/sh\n"
                + "# args: space url, warmups, repeats, threads, object count, payload, batch, object class, txn type, test name\n"
                + "sleep 0.1\n"
                + "if [ -f \"$JSHOMEDIR/cpp/results/${10}.xml\" ]; then\n"
                + "  cp \"$JSHOMEDIR/cpp/results/${10}.xml\" BenchmarkResults.xml; touch benchmarkResult\n"
                + "fi\n");
    }

    @Test
    public void readsResultsOfTheNativeRunWithMinusOneForMissingValues() throws Exception
    {
        // Every field is present here, so the full result can be checked value by value.
        write(new File(resultsDir, "write.xml"), "<BenchmarkResults><OperationDescription>write</OperationDescription>"
                + "<AvgThroughput>250.5</AvgThroughput><TotalThroughput>1002</TotalThroughput><Duration>2.5</Duration></BenchmarkResults>");
        // Only Duration is given, which exercises the defaults the launcher uses for the missing
        // elements.
        write(new File(resultsDir, "partial.xml"), "<BenchmarkResults><Duration>1</Duration></BenchmarkResults>");
        List<ITestUnit> units = buildSuite(
                "CppWrite /./cppBenchmarkLauncherTest embedded warmups=1 repeats=2 threads=4 objectCount=10 payload=8 batch=1 objectClass=Item txn-type=NONE testName=write",
                "CppPartial none none threads=1 testName=partial");

        // Units come back in the order of the permutation lines, so index 0 is CppWrite; the cast
        // holds because the benchmark launcher's result is a BenchmarkResult.
        BenchmarkResult<?> full = (BenchmarkResult<?>) run(units.get(0));
        // Passing the exception text as the message shows the launcher's failure when the run does
        // not pass.
        assertTrue(full.getException(), full.isPassed());
        assertEquals("write", full.getOperationDescription());
        assertEquals(250.5, full.getAvgThroughput(), 0);
        assertEquals(1002, full.getTotalThroughput(), 0);
        // Duration 2.5 in the XML is expected as 2500, that is, the reported value times 1000.
        assertEquals(2500, full.getDuration());

        BenchmarkResult<?> partial = (BenchmarkResult<?>) run(units.get(1));
        assertTrue(partial.getException(), partial.isPassed());
        // With no OperationDescription the description is expected as "unknown", both throughputs
        // as -1, and Duration 1 as 1000.
        assertEquals("unknown", partial.getOperationDescription());
        assertEquals(-1, partial.getAvgThroughput(), 0);
        assertEquals(-1, partial.getTotalThroughput(), 0);
        assertEquals(1000, partial.getDuration());
    }

    @Test
    public void failsOnReportedExceptionOrWithoutResultMarker() throws Exception
    {
        // An Exception element makes the run fail, with its text as the message of a
        // BenchmarkException.
        write(new File(resultsDir, "broken.xml"), "<BenchmarkResults><Exception>Space not found</Exception></BenchmarkResults>");
        // No silent.xml is prepared, so the script leaves no marker and no results file for that
        // unit.
        List<ITestUnit> units = buildSuite("CppBroken none none testName=broken", "CppSilent none none testName=silent");

        ITestUnitResult broken = run(units.get(0));
        assertFalse(broken.isPassed());
        assertTrue(broken.getException(), broken.getException().startsWith(BenchmarkException.class.getName() + ": Space not found"));

        ITestUnitResult silent = run(units.get(1));
        assertFalse(silent.isPassed());
        assertTrue(silent.getException(), silent.getException().startsWith(
                BenchmarkException.class.getName() + ": No result file found under ["));
    }

    /**
     * Each call writes the lines to a new temporary permutation file and builds a separate suite
     * over the same build folder.
     */
    private List<ITestUnit> buildSuite(String... permutations) throws Exception
    {
        return TestSuite.newInstance(suiteDescriptor(BenchmarkFactory.class, tmp.newFile(), buildDir, permutations)).getTests();
    }
}
