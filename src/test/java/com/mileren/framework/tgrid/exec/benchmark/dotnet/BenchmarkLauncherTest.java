package com.mileren.framework.tgrid.exec.benchmark.dotnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.SuiteFixtures.suiteDescriptor;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.write;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.writeScript;

import com.mileren.framework.tgrid.exec.LauncherDriver;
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
 * Runs .NET benchmark permutations built by the .NET {@link BenchmarkFactory} through the launcher it
 * names. The .NET benchmark launcher is a shell script in the QA folder of a fake build: it answers
 * with the output prepared for the benchmark named in its input file. The launcher keeps both files
 * in the working directory; they are removed after each run.
 */
public class BenchmarkLauncherTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File buildDir;
    private File launcherDir;

    @Before
    public void setUp() throws IOException
    {
        buildDir = tmp.newFolder("build");
        // The prepared outputs go here, and the script finds them next to itself, so
        // DOTNET_LAUNCHER has to name a file directly in /dotnet.
        launcherDir = new File(buildDir, "QA/dotnet");
        launcherDir.mkdirs();
        // The script reads the benchmark name from the input file ($2) and copies the output
        // prepared for it to the output file ($3). Without a prepared output, $3 is never written.
        writeScript(new File(buildDir, "QA" + BenchmarkLauncher.DOTNET_LAUNCHER), "#!/bin/sh\n"
                + "# args: space url, input file, output file, flag\n"
                + "NAME=$(sed -n 's:.*<name>\\(.*\\)</name>.*:\\1:p' \"$2\")\n"
                + "if [ -f \"$(dirname \"$0\")/$NAME.xml\" ]; then cp \"$(dirname \"$0\")/$NAME.xml\" \"$3\"; fi\n");
    }

    @Test
    public void readsOutputOfTheDotNetRun() throws Exception
    {
        // Duration is taken as is here: 4 stays 4, whereas the C++ launcher turns 2.5 into 2500.
        write(new File(launcherDir, "write.xml"), "<results><operation-description>write</operation-description>"
                + "<avg-throughput>120.5</avg-throughput><total-throughput>241</total-throughput><duration>4</duration></results>");
        // Only a description is given, so both throughputs and the duration all read -1.
        write(new File(launcherDir, "partial.xml"), "<results><operation-description>read</operation-description></results>");
        write(new File(launcherDir, "broken.xml"), "<results><exception>Space not found</exception></results>");
        // The name argument is what the script reads back from the input file to choose its
        // prepared output.
        List<ITestUnit> units = buildSuite("NetWrite /./netBenchmarkLauncherTest embedded threads=2 name=write",
                "NetPartial /./netBenchmarkLauncherTest embedded name=partial",
                "NetBroken /./netBenchmarkLauncherTest embedded name=broken",
                "NetSilent /./netBenchmarkLauncherTest embedded name=silent");

        BenchmarkResult<?> full = (BenchmarkResult<?>) launch(units.get(0));
        assertTrue(full.getException(), full.isPassed());
        assertEquals("write", full.getOperationDescription());
        assertEquals(120.5, full.getAvgThroughput(), 0);
        assertEquals(241, full.getTotalThroughput(), 0);
        assertEquals(4, full.getDuration());

        BenchmarkResult<?> partial = (BenchmarkResult<?>) launch(units.get(1));
        assertTrue(partial.getException(), partial.isPassed());
        assertEquals(-1, partial.getAvgThroughput(), 0);
        assertEquals(-1, partial.getTotalThroughput(), 0);
        assertEquals(-1, partial.getDuration());

        // An exception element fails the unit with a BenchmarkException carrying its text.
        ITestUnitResult broken = launch(units.get(2));
        assertFalse(broken.isPassed());
        assertTrue(broken.getException(), broken.getException().startsWith(BenchmarkException.class.getName() + ": Space not found"));

        // the launcher throws; the runner records that as the test's failure
        ITestUnitResult silent = launch(units.get(3));
        assertFalse(silent.isPassed());
        assertTrue(silent.getException(), silent.getException().startsWith(
                IllegalArgumentException.class.getName() + ": Failed to launch benchmark: "));
    }

    private List<ITestUnit> buildSuite(String... permutations) throws Exception
    {
        return TestSuite.newInstance(suiteDescriptor(BenchmarkFactory.class, tmp.newFile(), buildDir, permutations)).getTests();
    }

    /**
     * Runs the unit as the runner does, through the launcher its configuration names, then removes
     * the launcher's input and output files.
     */
    private static ITestUnitResult launch(ITestUnit unit) throws Exception
    {
        // The input and output files sit in the process's working directory and are shared by all
        // units.
        try
        {
            return LauncherDriver.run(unit);
        }
        finally
        {
            // Removed even when the run throws; otherwise a later unit that gets no output, like
            // "silent", could read the output left behind by an earlier one.
            new File(BenchmarkLauncher.INPUT_FILENAME).delete();
            new File(BenchmarkLauncher.OUTPUT_FILENAME).delete();
        }
    }
}
