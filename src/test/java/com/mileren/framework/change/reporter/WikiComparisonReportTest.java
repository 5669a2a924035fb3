/*
 * Builds an old and a new TestsReport in memory and renders their comparison as wiki markup. The
 * test checks that the Regressions card lists only tests that pass in the old report and fail in
 * the new one, each with a link and its failure cause in red. It also checks the compare link made
 * from the source revisions that follow the build numbers.
 */
package com.mileren.framework.change.reporter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mileren.framework.change.comparator.RevisionInfo;
import com.mileren.framework.change.comparator.TestReport;
import com.mileren.framework.change.comparator.TestsReport;
import com.mileren.framework.tgrid.wiki.WikiContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WikiComparisonReportTest
{
    @Test
    public void testRegressionsAndChangesetLinkOfTheSourceRevisions()
    {
        // revisions as XMLReporter writes them: the build number, which may keep dashes of its
        // own, then the source revision
        TestsReport oldReport = newTestsReport("12.1.0m1-b32481-abc",
                newTestReport("com.example.StableTest", false),
                newTestReport("com.example.BrokenTest", false));
        // BrokenTest passes in the old report and fails in this one, which makes it the only
        // regression; StableTest passes in both.
        TestsReport newReport = newTestsReport("12.1.0m1-b32482-def",
                newTestReport("com.example.StableTest", false),
                newTestReport("com.example.BrokenTest", true));

        WikiContext context = new WikiContext();
        context.setBuildVersion("12.1.0-m1-b32482");
        context.setReportPageName("ComparisonReport");
        context.setWikiSpaceName("QA");

        String wiki = new WikiComparisonReport(oldReport, newReport).toWikiString(context);

        String regressionsTab = "{card:label=*Regressions*}";
        int start = wiki.indexOf(regressionsTab);
        assertTrue("no Regressions section in:\n" + wiki, start != -1);
        // The section runs up to the next card label, so the checks below see only the Regressions
        // card.
        int end = wiki.indexOf("{card:label=*", start + regressionsTab.length());
        String regressions = wiki.substring(start, end);

        assertTrue(regressions, regressions.contains("h1.Tests that now fail, but previously passed"));
        assertTrue(regressions, regressions.contains("[com.example.BrokenTest|"));
        assertTrue(regressions, regressions.contains("{color:red}java.lang.AssertionError: boom{color}"));
        assertFalse(regressions, regressions.contains("com.example.StableTest"));

        // From 12.1.0m1-b32481-abc and 12.1.0m1-b32482-def, only the text after the last dash, abc
        // and def, forms the compare range. The build numbers' own dashes must not be taken as the
        // split point.
        assertTrue(wiki, wiki.contains("/compare/abc...def]"));
    }

    /**
     * Wraps the reports together with a RevisionInfo that carries the given revision string.
     */
    private static TestsReport newTestsReport(String revision, TestReport... reports)
    {
        RevisionInfo revisionInfo = new RevisionInfo();
        revisionInfo.setRevision(revision);
        List<TestReport> list = new ArrayList<TestReport>();
        for (TestReport report : reports)
        {
            list.add(report);
        }
        TestsReport testsReport = new TestsReport();
        testsReport.setReports(list);
        testsReport.setRevisionInfo(revisionInfo);
        return testsReport;
    }

    private static TestReport newTestReport(String name, boolean failed)
    {
        TestReport report = new TestReport(name);
        report.setCodeUrl("http://builds.example/src/" + name.replace('.', '/') + ".java.html");
        report.setDuration("00:00:42");
        report.setFailed(failed);
        // Only failed reports get a cause, the text the Regressions card is expected to show in
        // red.
        if (failed)
        {
            report.setCause("java.lang.AssertionError: boom");
        }
        return report;
    }
}
