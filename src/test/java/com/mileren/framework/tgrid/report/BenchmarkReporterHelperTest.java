/*
 * Generates benchmark results for three builds in a row and checks the wiki markup
 * BenchmarkReporterHelper gives for the last of them. Each build gets its own build_<version>
 * folder under the temporary root, a suite of three permutations from BenchmarkFactory, and a
 * WikiReporter. generate() turns the given throughputs into passed results, leaves a unit out for
 * NaN, and always fails the take unit. Later builds are compared against the results files the
 * earlier builds wrote, so the generate() calls must run in build order. The default locale is
 * fixed to US for each test and restored afterwards.
 */
package com.mileren.framework.tgrid.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.SuiteFixtures.suiteDescriptor;

import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkResult;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.framework.tgrid.exec.benchmark.java.BenchmarkFactory;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;
import com.mileren.tgrid.report.ReporterFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compares the benchmark results of a build with those stored by earlier builds: a checkpoint build
 * named by the reporter's properties and the previous build (build number minus one), whose
 * benchmark.result files lie in sibling build folders.
 */
public class BenchmarkReporterHelperTest
{
    /**
     * Mode NONE, payload 16, 2 threads, object class Item and -tx, which the markup is expected to
     * show as Local.
     */
    private static final String WRITE = "com.mileren.framework.DummyAbstractTest none none"
            + " payload=16 threads=2 objectClass=com.mileren.Item -tx name=write";
    /**
     * Mode EMBEDDED, payload 8, no thread count (shown as '-'), object type Pojo and txn type XA.
     */
    private static final String READ = "com.mileren.framework.DummyAbstractTest /./space embedded"
            + " payload=8 -objecttype=Pojo txn-type=XA name=read";
    /**
     * Always given a failed result, so it must never show in the markup.
     */
    private static final String TAKE = "com.mileren.framework.DummyAbstractTest none none name=take";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Locale savedLocale;

    @Before
    public void setLocale()
    {
        savedLocale = Locale.getDefault();
        // With the locale fixed, the expected markup does not vary with the machine's locale.
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale()
    {
        Locale.setDefault(savedLocale);
    }

    @Test
    public void comparesThroughputWithCheckpointAndPreviousBuildOrGivesNoMarkup() throws Exception
    {
        // Build 4100 is the checkpoint for 4200; 4199 is the build just before 4200 and has no
        // read result.
        generate("4100", "", 400, 400);
        generate("4199", "", 800, Double.NaN);
        // Write 816 against 400 in 4100 is 2.04 times, shown as 104% in green; against 800 in 4199
        // it is 1.02 times, shown as 2% with no highlight. Read 200 against 400 is -50% in red,
        // and '-' against 4199, which has no read.
        String markup = generate("4200", "4100", 816, 200);

        assertTrue(new File(tmp.getRoot(), "build_4200/QA/report/benchmark.result").isFile());
        assertTrue(markup, markup.startsWith("h1. Benchmark Regression for build: *4200*\n{table-plus:sortIcon=true}\n"
                + "|| Mode || Payload || Threads || Operation || Object-type || Txn-type || vs. 4100 || vs. 4199 || "
                + "Current TP (msg/sec) || Permutation ||"));
        assertTrue(markup, markup.contains("\n| NONE | 16 | 2 | write | Item | Local | {highlight:green}104%{highlight} | 2% | 816 | "
                + WRITE + " | "));
        assertTrue(markup, markup.contains("\n| EMBEDDED | 8 | - | read | Pojo | XA | {highlight:red}-50%{highlight} | - | 200 | "
                + READ + " | "));
        assertFalse(markup, markup.contains(TAKE));
        // Five lines: the title, the table macro, the header row, and one row each for write and
        // read.
        assertEquals(markup, 5, markup.split("\n").length);

        // no successful benchmark: no markup and no results file
        assertNull(generate("4300", "", Double.NaN, Double.NaN));
        assertFalse(new File(tmp.getRoot(), "build_4300/QA/report/benchmark.result").exists());
    }

    /**
     * Builds the suite of one build and hands the helper of its wiki reporter the results: the
     * write and read benchmarks with the given total throughput (none for NaN) and a failed take.
     */
    private String generate(String buildVersion, String checkpointBuilds, double writeThroughput, double readThroughput)
            throws Exception
    {
        File buildDir = new File(tmp.getRoot(), "build_" + buildVersion);
        // the build's report folder, which the grid provides
        new File(buildDir, "QA/report").mkdirs();
        SuiteDescriptor descriptor = suiteDescriptor(BenchmarkFactory.class, tmp.newFile(), buildDir, WRITE, READ, TAKE);
        descriptor.setProperty("Build-Version", buildVersion);
        // An empty string names no checkpoint build, as for builds 4100 and 4199.
        descriptor.setProperty(BenchmarkReporterHelper.CHECKPOINT_BASE_LINE_BUILDS_PROP, checkpointBuilds);
        descriptor.setProperty(WikiReporterProperties.WIKI_SERVER_URL_PROP, tmp.getRoot().toURI() + "wiki");
        descriptor.setProperty(WikiReporterProperties.RESULTS_IN_MAIL_PROP, "1");
        TestSuite suite = TestSuite.newInstance(descriptor);
        WikiReporter reporter = (WikiReporter) ReporterFactory.newInstance(WikiReporter.class.getName(), suite.getSuiteFactory());

        List<ITestUnitResult> results = new ArrayList<ITestUnitResult>();
        for (ITestUnit unit : suite.getTests())
        {
            String permutation = ((PermutationTestUnit) unit).getPermutation().getPermutationString();
            // Write and read take the given throughputs; the take's 0 is never used, since the
            // take goes to the failed branch first.
            double throughput = permutation.equals(WRITE) ? writeThroughput : permutation.equals(READ) ? readThroughput : 0;
            if (permutation.equals(TAKE))
            {
                BenchmarkResult<BenchmarkUnit> failed = new BenchmarkResult<BenchmarkUnit>((BenchmarkUnit) unit);
                failed.setException(new IllegalStateException("take failed"));
                results.add(failed);
            }
            else if (!Double.isNaN(throughput))
            {
                BenchmarkResult<BenchmarkUnit> result = new BenchmarkResult<BenchmarkUnit>((BenchmarkUnit) unit);
                result.setPassed();
                // The operation is the text after 'name=', whose five characters are skipped, e.g.
                // 'write'.
                result.setOperationDescription(permutation.substring(permutation.indexOf("name=") + 5));
                // The average is half the total; the markup's Current TP column is expected to
                // show the total, e.g. 816.
                result.setAvgThroughput(throughput / 2);
                result.setTotalThroughput(throughput);
                results.add(result);
            }
        }
        // Returns null when no benchmark passed, as build 4300 shows.
        return new BenchmarkReporterHelper(reporter).toWikiMarkup(results);
    }
}
