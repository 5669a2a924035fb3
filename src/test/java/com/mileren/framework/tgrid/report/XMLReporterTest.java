/*
 * Tests that XMLReporter writes each run's results to an XML file named after the run's revision
 * in ReportRoot.CHANGE_DIR, and that it finds the right earlier build to compare with. The
 * package-level helpers run and descriptor are also used by WikiReporterTest. descriptor lays out
 * a build folder and a three-unit permutation list; run builds the suite, feeds the reporter one
 * result per unit and calls generate. report builds TestsReport objects directly for the lookup
 * test.
 */
package com.mileren.framework.tgrid.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.SuiteFixtures.suiteDescriptor;

import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.change.comparator.RevisionInfo;
import com.mileren.framework.change.comparator.TestReport;
import com.mileren.framework.change.comparator.TestsReport;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.TestResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;
import com.mileren.tgrid.report.AbstractReporter;
import com.mileren.tgrid.report.ReporterFactory;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class XMLReporterTest
{
    /**
     * The class named in two of the three units, and therefore in the expected names and URLs.
     */
    static final String DUMMY = DummyAbstractTest.class.getName();

    @Rule
    public ReportRoot root = new ReportRoot();

    @Test
    public void testRunIsWrittenAndFoundByTheNextBuild() throws Exception
    {
        // Build version 1001 has no dash, so with revision abc the run's name is 1001-abc.
        XMLReporter first = (XMLReporter) run(XMLReporter.class, descriptor("1001", "abc"));

        File xml = new File(ReportRoot.CHANGE_DIR, "1001-abc.xml");
        assertTrue(xml.getPath(), xml.isFile());
        TestsReport written = first.fromXml("1001-abc");
        assertEquals("1001-abc", written.getRevisionInfo().getRevision());
        assertEquals("nightly", written.getRevisionInfo().getType());
        List<TestReport> reports = written.getReports();
        assertEquals(2, reports.size());
        TestReport passed = reports.get(0);
        assertEquals(DUMMY + " none none one", passed.getName());
        // The code URL is the webserver-url, then build_<version>/QA/src-html, then the class name
        // with dots turned into slashes plus .java.html.
        assertEquals("http://localhost/builds/build_1001/QA/src-html/" + DUMMY.replace('.', '/') + ".java.html", passed.getCodeUrl());
        assertTrue(passed.getDuration(), passed.getDuration().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("test.log", passed.getLogs().get(0).getName());
        // The 1_ prefix is the result number passed to onTestFinished for the first unit.
        assertEquals("http://localhost/builds/build_1001/QA/status/1_" + DUMMY + "/test.log", passed.getLogs().get(0).getUrl());
        assertFalse(passed.isFailed());
        assertNull(passed.getCause());
        TestReport failed = reports.get(1);
        assertTrue(failed.isFailed());
        assertTrue(failed.getCause(), failed.getCause().startsWith("java.lang.AssertionError: boom"));

        // a newer file that cannot be parsed is passed over
        TGridHelper.toFile("<TestsReport><report>", new File(ReportRoot.CHANGE_DIR, "1002-bad.xml").getPath(), false);

        // The unparsable 1002-bad file sorts between the two builds, yet build 1003 still gets
        // 1001-abc as its previous report.
        XMLReporter next = (XMLReporter) run(XMLReporter.class, descriptor("1003", "def"));
        TestsReport previous = next.prevXml(next.fromXml("1003-def").getRevisionInfo());
        assertEquals("1001-abc", previous.getRevisionInfo().getRevision());
        assertEquals(2, previous.getReports().size());
    }

    @Test
    public void testPreviousBuildIsTheNewestOlderBuildOfTheSamePlatformAndSuiteType() throws Exception
    {
        // Created the way run creates it but never run, so the change folder holds only the files
        // written below.
        XMLReporter reporter = (XMLReporter) ReporterFactory.newInstance(XMLReporter.class.getName(),
                TestSuite.newInstance(descriptor("3.0-b3", "c")).getSuiteFactory());
        // the build number is the first number of the revision: "2.0b2-b" is build 2
        reporter.toXml(report("1.0b1-a", "nightly"));
        // Read as build numbers, these are 1 nightly, 2 weekly, 0 nightly, 3 nightly and 4
        // nightly, against 3 for the reporter's own revision 3.0b3-c.
        reporter.toXml(report("2.0b2-b", "weekly"));
        reporter.toXml(report("0.9b9-z", "nightly"));
        reporter.toXml(report("3.1b5-e", "nightly"));
        reporter.toXml(report("4.0b4-d", "nightly"));
        // This file is empty but its name has a dash; the next file has a name without a dash. The
        // comparison below shows both are left out.
        new File(ReportRoot.CHANGE_DIR, "0.1b1-empty.xml").createNewFile();
        TGridHelper.toFile("<notes/>", new File(ReportRoot.CHANGE_DIR, "notes.xml").getPath(), false);

        // only older builds, newest first; empty files and names without a dash are left out (the
        // files of other runs that the folder may hold are not looked at)
        List<String> older = new ArrayList<String>(Arrays.asList(reporter.getXmlFilesPrevToRevision("3.0b3-c")));
        older.retainAll(Arrays.asList("1.0b1-a.xml", "2.0b2-b.xml", "0.9b9-z.xml", "3.1b5-e.xml", "4.0b4-d.xml",
                "0.1b1-empty.xml", "notes.xml"));
        // Builds 4 and 3 (4.0b4-d, 3.1b5-e) are not older than 3, so only 2, 1 and 0 remain, in
        // that order.
        assertEquals(Arrays.asList("2.0b2-b.xml", "1.0b1-a.xml", "0.9b9-z.xml"), older);

        // the newest older build of the same suite type, not the newest older build
        assertEquals("1.0b1-a", reporter.prevXml(report("3.0b3-c", "nightly").getRevisionInfo()).getRevisionInfo().getRevision());

        // nothing to compare with: an empty report
        TestsReport none = reporter.prevXml(report("3.0b3-c", "monthly").getRevisionInfo());
        assertTrue(none.getReports().isEmpty());
        // With no match, the result is an empty report rather than null.
        assertNull(none.getRevisionInfo().getRevision());
    }

    /**
     * Builds the descriptor's suite, creates the reporter the way the runner does, hands it one
     * result per unit (the unit with the argument "two" fails) and lets it generate.
     */
    static AbstractReporter run(Class<? extends AbstractReporter> reporterClass, SuiteDescriptor descriptor) throws Exception
    {
        TestSuite suite = TestSuite.newInstance(descriptor);
        AbstractReporter reporter = ReporterFactory.newInstance(reporterClass.getName(), suite.getSuiteFactory());
        List<ITestUnitResult> results = new ArrayList<ITestUnitResult>();
        for (ITestUnit unit : suite.getTests())
        {
            TestResult<ITestUnit> result = new TestResult<ITestUnit>(unit);
            // Units are told apart by their text; the one ending in " two" gets an AssertionError
            // with the message boom, and every other unit is marked passed.
            if (unit.toString().endsWith(" two"))
                result.setException(new AssertionError("boom"));
            else
                result.setPassed();
            results.add(result);
            // results.size() is taken after adding, so results are numbered from 1 in the order of
            // getTests.
            reporter.onTestFinished(results.size(), result);
        }
        reporter.generate(results);
        return reporter;
    }

    /**
     * A suite of two units of one test class and a unit whose class is missing, with its build
     * folder, in the root folder.
     */
    static SuiteDescriptor descriptor(String buildVersion, String revision) throws Exception
    {
        // the folder of the build under test
        File buildDir = new File(ReportRoot.ROOT, "local-builds/build_" + buildVersion);
        // Creates the build folder under the root, since the descriptor is given it as the build
        // folder.
        buildDir.mkdirs();
        SuiteDescriptor descriptor = suiteDescriptor(PermutationSuiteFactory.class,
                new File(ReportRoot.ROOT, "permutations-" + buildVersion + ".txt"), buildDir,
                DUMMY + " none none one", DUMMY + " none none two", "com.mileren.framework.NoSuchTest none none");
        // Build-Version and Git-Revision form the run's revision name, SuiteType is read back as
        // the report type, and webserver-url starts the code and log URLs.
        descriptor.setProperty("Build-Version", buildVersion);
        descriptor.setProperty("Git-Revision", revision);
        descriptor.setProperty("SuiteType", "nightly");
        descriptor.setProperty("webserver-url", "http://localhost/builds");
        return descriptor;
    }

    /**
     * Every report gets the same OS and Java fields, so only the revision and type differ between
     * the files the lookup test writes.
     */
    private static TestsReport report(String revision, String type)
    {
        RevisionInfo info = new RevisionInfo();
        info.setOs("LINUX");
        info.setJavaVersion("17");
        info.setJavaVendor("ORACLE");
        info.setRevision(revision);
        info.setType(type);
        List<TestReport> reports = new ArrayList<TestReport>();
        reports.add(new TestReport("com.example.SomeTest none none"));
        TestsReport report = new TestsReport();
        report.setReports(reports);
        report.setRevisionInfo(info);
        return report;
    }
}
