/*
 * Mutable holder filled by TestReportsComparator: the single and bulk add methods append to three
 * lists, and the filtered getters copy out matching elements. Revision info is set separately; the
 * comparator does not set it.
 */
package com.mileren.framework.change.comparator;

import java.util.ArrayList;
import java.util.List;

public class TestReportsCompareResultsImpl implements TestReportsCompareResults {
  private final List<TestReport> addedTestReports = new ArrayList<TestReport>();
  private final List<TestReport> deletedTestReports = new ArrayList<TestReport>();
  private final List<Pair<TestReport>> testReportPairs = new ArrayList<Pair<TestReport>>();
  private RevisionInfo oldRevision;
  private RevisionInfo newRevision;

  /**
   * Returns the live internal list, so changes a caller makes show up in this result.
   */
  public List<TestReport> getAddedTestReports() {
    return addedTestReports;
  }

  public void addAddedTestReport(TestReport testReport) {
    addedTestReports.add(testReport);
  }

  public List<TestReport> getDeletedTestReports() {
    return deletedTestReports;
  }

  public void addDeletedTestReport(TestReport testReport) {
    deletedTestReports.add(testReport);
  }

  /**
   * Appends reports from idx to the end of the list. An idx at or past the size appends nothing;
   * for example, idx 2 on a 5-item list adds items 2, 3 and 4.
   */
  public void addAddedTestReports(int idx, List<TestReport> reports) {
    for (int i = idx; i < reports.size(); i++) {
      addedTestReports.add(reports.get(i));
    }
  }

  public void addDeletedTestReports(int idx, List<TestReport> reports) {
    for (int i = idx; i < reports.size(); i++) {
      deletedTestReports.add(reports.get(i));
    }
  }

  public List<Pair<TestReport>> getTestReportPairs() {
    return testReportPairs;
  }

  public void addTestReportPair(Pair<TestReport> testReportPair) {
    testReportPairs.add(testReportPair);
  }

  public List<TestReport> getDeletedTestReports(Filter<TestReport> filter) {
    return applyFilter(filter, getDeletedTestReports());
  }

  public List<TestReport> getAddedTestReports(Filter<TestReport> filter) {
    return applyFilter(filter, getAddedTestReports());
  }

  public List<Pair<TestReport>> getTestReportPairs(Filter<Pair<TestReport>> filter) {
    return applyFilter(filter, getTestReportPairs());
  }

    /**
     * Builds a new ArrayList of the accepted elements in their stored order. Callers may modify
     * the returned list without changing this result's own lists.
     */
    private <T> List<T> applyFilter(Filter<T> filter, List<T> elements) {
      List<T> res = new ArrayList<T>();
      for (T element : elements) {
        if (filter.accept(element)) {
          res.add(element);
        }
      }
    return res;
  }

  public RevisionInfo getOldRevision() {
    return oldRevision;
  }

  public void setOldRevision(RevisionInfo oldRevision) {
    this.oldRevision = oldRevision;
  }

  public RevisionInfo getNewRevision() {
    return newRevision;
  }

  public void setNewRevision(RevisionInfo newRevision) {
    this.newRevision = newRevision;
  }
}
