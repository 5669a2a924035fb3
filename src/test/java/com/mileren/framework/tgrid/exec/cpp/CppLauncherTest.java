/*
 * Runs C++ permutations as the grid does. Units are built by CppSuiteFactory from a permutation
 * file, the descriptor names CppLauncher explicitly, and LauncherDriver runs each unit in turn.
 * setUp lays out the fake installation with an empty CUnit-Run.dtd and a cunit_tests script. That
 * script copies results/<testName>.xml to testResult-Results.xml when the file exists. The tests
 * write CUnit reports built by cunitReport and suite, then check pass or fail and the failure text
 * the launcher assembles from each failed record.
 */
package com.mileren.framework.tgrid.exec.cpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.SuiteFixtures.fakeCppInstallation;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.suiteDescriptor;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.write;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.writeScript;

import com.mileren.framework.tgrid.exec.LauncherDriver;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs C++ permutations the way the grid does: the suite is built by {@link CppSuiteFactory} from a
 * permutation file and each unit goes through {@link CppLauncher} (init, setEnv, launch, tearDown).
 * The CUnit program is a shell script in a fake installation next to the QA folder; it copies the
 * result prepared for its test name into the working folder.
 */
public class CppLauncherTest
{
    /**
     * The expected failure text ends each line with the platform separator, so the assertions join
     * their lines with this value rather than with a literal newline.
     */
    private static final String NL = System.getProperty("line.separator");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File buildDir;
    private File resultsDir;

    @Before
    public void setUp() throws IOException
    {
        buildDir = tmp.newFolder("build");
        new File(buildDir, "QA").mkdirs();
        File cppDir = fakeCppInstallation(buildDir);
        // Same folder the script copies from through $JSHOMEDIR/cpp/results; tests drop one report
        // per test name here.
        resultsDir = new File(cppDir, "results");
        // Reports declare CUnit-Run.dtd as their SYSTEM id, so an empty file of that name sits in
        // the installation for the reference to resolve.
        write(new File(cppDir, "CUnit-Run.dtd"), "");
        // $3 is the test name; the copy lands in the working folder and nothing is written when no
        // report is prepared.
        writeScript(new File(cppDir, "bin/linux/gcc/cunit_tests"), "#!/bin/sh\n"
                + "# args: space url, suite, test; writes the result prepared for the test, if any\n"
                + "if [ -f \"$JSHOMEDIR/cpp/results/$3.xml\" ]; then cp \"$JSHOMEDIR/cpp/results/$3.xml\" testResult-Results.xml; fi\n");
    }

    @Test
    public void launchesCUnitProgramAndReadsItsResult() throws Exception
    {
        // A report whose only record is a success, for the writes test.
        write(new File(resultsDir, "writes.xml"), cunitReport(suite("CUNIT_RUN_SUITE_SUCCESS",
                "<CUNIT_RUN_TEST_RECORD><CUNIT_RUN_TEST_SUCCESS><TEST_NAME>writes</TEST_NAME></CUNIT_RUN_TEST_SUCCESS></CUNIT_RUN_TEST_RECORD>")));
        // A failed record carrying file, line and condition, all three of which should appear in
        // the failure text.
        write(new File(resultsDir, "reads.xml"), cunitReport(suite("CUNIT_RUN_SUITE_SUCCESS",
                "<CUNIT_RUN_TEST_RECORD><CUNIT_RUN_TEST_FAILURE><TEST_NAME>reads</TEST_NAME><FILE_NAME>space_test.cpp</FILE_NAME>"
                + "<LINE_NUMBER>42</LINE_NUMBER><CONDITION>count == 2</CONDITION></CUNIT_RUN_TEST_FAILURE></CUNIT_RUN_TEST_RECORD>")));

        // No report is prepared for takes, so the third unit finds no result file.
        List<ITestUnitResult> results = runSuite(
                "SpaceWrite none none suite=Space testName=writes exe=cunit_tests",
                "SpaceRead /./cppLauncherTest embedded suite=Space testName=reads exe=cunit_tests",
                "SpaceTake none none suite=Space testName=takes exe=cunit_tests");

        assertTrue(results.get(0).getException(), results.get(0).isPassed());

        String failure = results.get(1).getException();
        assertFalse(results.get(1).isPassed());
        // Each failed record becomes four labelled lines, each ended by NL; the CUnit CONDITION
        // appears under the label Exception.
        assertTrue(failure, failure.contains("Test name: reads" + NL + "File name: space_test.cpp" + NL
                + "Line Number: 42" + NL + "Exception: count == 2" + NL));

        assertFalse(results.get(2).isPassed());
        assertTrue(results.get(2).getException(), results.get(2).getException().contains("No result file found under ["));

        // run again in the same folder, the program writing nothing: the earlier result is not taken
        new File(resultsDir, "writes.xml").delete();
        // A new permutation file and suite are built; the writes test name is unchanged, but the
        // script now finds nothing to copy.
        ITestUnitResult again = runSuite("SpaceWrite none none suite=Space testName=writes exe=cunit_tests").get(0);
        assertFalse(again.isPassed());
        assertTrue(again.getException(), again.getException().contains("No result file found under ["));
    }

    @Test
    public void reportsInitializationFailureAndFirstFailureOfEachFailedRecord() throws Exception
    {
        // One suite failed in initialization and one suite holds three records: the first record
        // has two failures, the second passes, and the third fails.
        write(new File(resultsDir, "mixed.xml"), cunitReport(suite("CUNIT_RUN_SUITE_SUCCESS",
                "<CUNIT_RUN_TEST_RECORD><CUNIT_RUN_TEST_FAILURE><TEST_NAME>first</TEST_NAME><FILE_NAME>a.cpp</FILE_NAME>"
                + "<CONDITION>x</CONDITION></CUNIT_RUN_TEST_FAILURE>"
                + "<CUNIT_RUN_TEST_FAILURE><TEST_NAME>first</TEST_NAME><FILE_NAME>a.cpp</FILE_NAME><LINE_NUMBER>9</LINE_NUMBER>"
                + "<CONDITION>second condition</CONDITION></CUNIT_RUN_TEST_FAILURE></CUNIT_RUN_TEST_RECORD>"
                + "<CUNIT_RUN_TEST_RECORD><CUNIT_RUN_TEST_SUCCESS><TEST_NAME>passes</TEST_NAME></CUNIT_RUN_TEST_SUCCESS></CUNIT_RUN_TEST_RECORD>"
                + "<CUNIT_RUN_TEST_RECORD><CUNIT_RUN_TEST_FAILURE><TEST_NAME>last</TEST_NAME><FILE_NAME>b.cpp</FILE_NAME>"
                + "<LINE_NUMBER>7</LINE_NUMBER><CONDITION>y</CONDITION></CUNIT_RUN_TEST_FAILURE></CUNIT_RUN_TEST_RECORD>")
                + suite("CUNIT_RUN_SUITE_FAILURE", "<FAILURE_REASON>Suite Initialization failed</FAILURE_REASON>")));

        ITestUnitResult result = runSuite("SpaceMixed none none suite=Space testName=mixed exe=cunit_tests").get(0);

        assertFalse(result.isPassed());
        // The suite's failure reason comes first, although its element follows the records, and it
        // is followed directly by "Test name:" with no separator. The first failure has no
        // LINE_NUMBER, so it reads N/A.
        assertTrue(result.getException(), result.getException().contains("Suite Initialization failed"
                + "Test name: first" + NL + "File name: a.cpp" + NL + "Line Number: N/A" + NL + "Exception: x" + NL
                + "Test name: last" + NL + "File name: b.cpp" + NL + "Line Number: 7" + NL + "Exception: y" + NL));
        // Only the first failure of a record is reported, so the second failure of record first
        // must be absent.
        assertFalse(result.getException(), result.getException().contains("second condition"));
    }

    private List<ITestUnitResult> runSuite(String... permutations) throws Exception
    {
        SuiteDescriptor descriptor = suiteDescriptor(CppSuiteFactory.class, tmp.newFile(), buildDir, permutations);
        // suiteDescriptor sets no launcher class, so it is added here before the suite is built.
        descriptor.setProperty(SuiteDescriptor.LAUNCHER_CLASS, CppLauncher.class.getName());

        List<ITestUnitResult> results = new ArrayList<ITestUnitResult>();
        // Results are collected in unit order, so callers index them by the position of their
        // permutation line.
        for (ITestUnit unit : TestSuite.newInstance(descriptor).getTests())
            results.add(LauncherDriver.run(unit));
        return results;
    }

    /**
     * A CUnit result file, with its reference to the DTD the launcher points at the installation.
     */
    private static String cunitReport(String suites)
    {
        // The DOCTYPE names the DTD only by its file name, which is why setUp places CUnit-Run.dtd
        // in the installation.
        return "<?xml version=\"1.0\" ?>\n"
                + "<!DOCTYPE CUNIT_TEST_RUN_REPORT SYSTEM \"CUnit-Run.dtd\">\n"
                + "<CUNIT_TEST_RUN_REPORT><CUNIT_HEADER/><CUNIT_RESULT_LISTING>" + suites
                + "</CUNIT_RESULT_LISTING></CUNIT_TEST_RUN_REPORT>\n";
    }

    private static String suite(String outcomeTag, String content)
    {
        // outcomeTag is CUNIT_RUN_SUITE_SUCCESS or CUNIT_RUN_SUITE_FAILURE; the suite name is
        // always Space, matching suite=Space in the permutation lines.
        return "<CUNIT_RUN_SUITE><" + outcomeTag + "><SUITE_NAME>Space</SUITE_NAME>" + content
                + "</" + outcomeTag + "></CUNIT_RUN_SUITE>";
    }
}
