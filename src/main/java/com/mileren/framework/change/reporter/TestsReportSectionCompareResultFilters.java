/*
 * Builds titled report sections from the comparison of two TestsReports. The constructor runs
 * TestReportsComparator once over both reports' lists and keeps the result. Each getter then
 * selects added reports or old/new pairs by pass and fail status, and wraps them with both
 * revisions in a single or paired section. Sections built from pairs but shown as single reports
 * keep only the new report of each pair. getAllSortedTests instead ranks every current test by its
 * parsed duration and keeps at most thirty.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.Pair;
import com.mileren.framework.change.comparator.TestReport;
import com.mileren.framework.change.comparator.TestReportsComparator;
import com.mileren.framework.change.comparator.TestReportsCompareResults;
import com.mileren.framework.change.comparator.TestsReport;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TestsReportSectionCompareResultFilters {

  private final TestsReport oldReport;
  private final TestsReport newReport;
  private final TestReportsCompareResults comparison;


  public TestsReportSectionCompareResultFilters(TestsReport oldReport, TestsReport newReport) {
    this.oldReport = oldReport;
    this.newReport = newReport;
    // The comparison is computed once, up front, and every getter uses it. As a side effect, the
    // comparator sorts both reports' lists in place.
    this.comparison = new TestReportsComparator().compare(oldReport.getReports(), newReport.getReports());
  }

  public TestsReportSectionCompareResult getRegressions() {
    // Passed in the old revision and failed in the new one.
    List<Pair<TestReport>> newFailures = comparison.getTestReportPairs(TestReportsCompareResults.SUCCESS_FAILED_FILTER);
    TestsReportSectionCompareResult sectionComparison = new PairsTestsReportSectionCompareResultImpl("Tests that now fail, but previously passed", "Regressions", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), newFailures);
    return sectionComparison;
  }

  /**
   * Failed in both revisions.
   */
  public TestsReportSectionCompareResult getUnresolved() {
    List<Pair<TestReport>> repetitiveFailures = comparison.getTestReportPairs(TestReportsCompareResults.FAILED_FAILED_FILTER);
    TestsReportSectionCompareResult sectionComparison = new PairsTestsReportSectionCompareResultImpl("Tests that also failed in previous revision", "Unresolved", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), repetitiveFailures);
    return sectionComparison;
  }

  public TestsReportSectionCompareResult getNewlyFailed() {
    // Reports found only in the new revision that failed. With no old counterpart, they go in a
    // single section.
    List<TestReport> addedFailures = comparison.getAddedTestReports(TestReportsCompareResults.FAILED_FILTER);
    TestsReportSectionCompareResult sectionComparison = new SingleTestsReportSectionCompareResultImpl("Newly added tests that fail", "Newly Failed", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), addedFailures);
    return sectionComparison;
  }

  /**
   * Failed before and passes now.
   */
  public TestsReportSectionCompareResult getResolved() {
    List<Pair<TestReport>> resolvedFailures = comparison.getTestReportPairs(TestReportsCompareResults.FAILED_SUCCESS_FILTER);
    TestsReportSectionCompareResult sectionComparison = new PairsTestsReportSectionCompareResultImpl("Tests that previously failed, but now pass", "Resolved", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), resolvedFailures);
    return sectionComparison;
  }

  public TestsReportSectionCompareResult getNewlyPassed() {
    List<TestReport> addedAndPassed = comparison.getAddedTestReports(TestReportsCompareResults.SUCCESS_FILTER);
    TestsReportSectionCompareResult sectionComparison = new SingleTestsReportSectionCompareResultImpl("New added tests that passed", "Newly Passed", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), addedAndPassed);
    return sectionComparison;
  }

  public TestsReportSectionCompareResult getPassed() {
    List<Pair<TestReport>> passedPairs = comparison.getTestReportPairs(TestReportsCompareResults.SUCCESS_SUCCESS_FILTER);
    // Each pair becomes its new-revision report, so the section lists only current reports.
    List<TestReport> passed = convertPairsToSingle(passedPairs);
    TestsReportSectionCompareResult sectionComparison = new SingleTestsReportSectionCompareResultImpl("Tests that also passed in previous revision", "Passed", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), passed);
    return sectionComparison;
  }

  public TestsReportSectionCompareResult getAllPassed() {
    List<TestReport> addedAndPassed = comparison.getAddedTestReports(TestReportsCompareResults.SUCCESS_FILTER);
    List<Pair<TestReport>> failedButNowPassed = comparison.getTestReportPairs(TestReportsCompareResults.FAILED_SUCCESS_FILTER);
    List<Pair<TestReport>> passedInBoth = comparison.getTestReportPairs(TestReportsCompareResults.SUCCESS_SUCCESS_FILTER);
    // Points at the fresh list from applyFilter, so the appends below do not change the
    // comparison's own added list.
    List<TestReport> passed = addedAndPassed;

    // The order is added tests first, then resolved ones, then tests that passed in both
    // revisions.
    passed.addAll(convertPairsToSingle(failedButNowPassed));
    passed.addAll(convertPairsToSingle(passedInBoth));

    TestsReportSectionCompareResult sectionComparison = new SingleTestsReportSectionCompareResultImpl("Tests that passed", "Passed", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), passed);
    return sectionComparison;
  }

  public TestsReportSectionCompareResult getAllFailed() {
    List<TestReport> addedAndFailed = comparison.getAddedTestReports(TestReportsCompareResults.FAILED_FILTER);
    List<Pair<TestReport>> passedButNowFailed = comparison.getTestReportPairs(TestReportsCompareResults.SUCCESS_FAILED_FILTER);
    List<Pair<TestReport>> failedInBoth = comparison.getTestReportPairs(TestReportsCompareResults.FAILED_FAILED_FILTER);
    // Same aliasing as in getAllPassed; the order is added failures, then regressions, then repeat
    // failures.
    List<TestReport> failed = addedAndFailed;

    failed.addAll(convertPairsToSingle(passedButNowFailed));
    failed.addAll(convertPairsToSingle(failedInBoth));

    TestsReportSectionCompareResult sectionComparison = new SingleTestsReportSectionCompareResultImpl("Tests that failed", "Failed", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), failed);
    return sectionComparison;
  }

  public TestsReportSectionCompareResult getAllSortedTests() {
    List<TestReport> addedAndFailed = comparison.getAddedTestReports(TestReportsCompareResults.FAILED_FILTER);
    List<Pair<TestReport>> passedButNowFailed = comparison.getTestReportPairs(TestReportsCompareResults.SUCCESS_FAILED_FILTER);
    List<Pair<TestReport>> failedInBoth = comparison.getTestReportPairs(TestReportsCompareResults.FAILED_FAILED_FILTER);

    List<TestReport> addedAndPassed = comparison.getAddedTestReports(TestReportsCompareResults.SUCCESS_FILTER);
    List<Pair<TestReport>> failedButNowPassed = comparison.getTestReportPairs(TestReportsCompareResults.FAILED_SUCCESS_FILTER);
    List<Pair<TestReport>> passedInBoth = comparison.getTestReportPairs(TestReportsCompareResults.SUCCESS_SUCCESS_FILTER);

    List<TestReport> failed = addedAndFailed;

    failed.addAll(convertPairsToSingle(passedButNowFailed));
    failed.addAll(convertPairsToSingle(failedInBoth));

    List<TestReport> passed = addedAndPassed;

    passed.addAll(convertPairsToSingle(failedButNowPassed));
    passed.addAll(convertPairsToSingle(passedInBoth));


    // Every test in the new revision that passed or failed, with passed ones first; deleted tests
    // are not included.
    List<TestReport> allTests = new ArrayList<TestReport>();

    allTests.addAll(passed);
    allTests.addAll(failed);

    // Durations are parsed as HH:mm:ss times of day, so a later Date means a longer duration; for
    // example, 00:05:00 ranks above 00:01:30.
    final DateFormat df = new SimpleDateFormat("HH:mm:ss");

    Map<TestReport, Date> allTestsAccordingTime = new HashMap<TestReport, Date>();

    for(TestReport t : allTests){
      try {
        // Copies only the name, duration, failed flag and code URL into a new report, which
        // becomes the map key.
        TestReport newTestReport = new TestReport(t.getName());
        newTestReport.setDuration(t.getDuration());
        newTestReport.setFailed(t.isFailed());
        newTestReport.setCodeUrl(t.getCodeUrl());
        // Reports that are equal as HashMap keys keep a single entry.
        allTestsAccordingTime.put(newTestReport, df.parse(newTestReport.getDuration()));
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    // Orders keys by descending parsed duration, looked up in the map, so the longest comes first.
    ValueComparator bvc = new ValueComparator(allTestsAccordingTime);
    TreeMap<TestReport, Date> sorted_map = new TreeMap(bvc);

    // Every key put here comes from the base map, so the comparator always finds a Date for it.
    for (Map.Entry<TestReport, Date> entry : allTestsAccordingTime.entrySet()) {
      sorted_map.put(entry.getKey(), entry.getValue());
    }

    List<TestReport> tests = new ArrayList<TestReport>();

    Iterator it = sorted_map.keySet().iterator();
    // Takes the first thirty keys, which are the thirty longest durations, or all of them if there
    // are fewer.
    for (int maxResults = 30;it.hasNext() && maxResults > 0;maxResults--)
        tests.add((TestReport)it.next());

    TestsReportSectionCompareResult sectionComparison = new SingleTestsReportSectionCompareResultImpl("Durations", "Max Durations", newReport.getRevisionInfo(), oldReport.getRevisionInfo(), tests);

    return sectionComparison;
  }

  /**
   * Keeps the second, new-revision report of each pair, in pair order.
   */
  private static List<TestReport> convertPairsToSingle(List<Pair<TestReport>> pairs) {
    List<TestReport> list = new ArrayList<TestReport>(pairs.size());
    for (Pair<TestReport> pair : pairs) {
      list.add(pair.getSecond());
    }
    return list;
  }

  /**
   * Compares keys by their Date values in base, reversed so the longest duration comes first.
   */
  class ValueComparator implements Comparator {

    Map base;

    public ValueComparator(Map base) {
      this.base = base;
    }

    public int compare(Object a, Object b) {
      int compare = ((Date) base.get(b)).compareTo((Date)base.get(a));
      // Equal durations return 1 instead of 0, so the TreeMap keeps both tests instead of merging
      // them. As a result, the map can be iterated but not searched by key.
      if (compare == 0){
        return 1;
     }
      else {
        return compare;
    }
    }
}

}
