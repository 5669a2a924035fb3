/*
 * Read and write contract for a report comparison: lists of added, deleted and paired reports,
 * filtered views of each, and the old and new revision info. The shared filter constants classify
 * single reports by status and pairs by the status of each side.
 */
package com.mileren.framework.change.comparator;

import java.util.List;

public interface TestReportsCompareResults {

  public Filter<TestReport> FAILED_FILTER = new Filter<TestReport>() {
    public boolean accept(TestReport testReport) {
      return testReport.isFailed();
    }
  };

  public Filter<TestReport> SUCCESS_FILTER = new Filter<TestReport>() {
    public boolean accept(TestReport testReport) {
      return testReport.isSuccess();
    }
  };

  /**
   * TestReportsComparator builds each pair from the old report and then the new one, so getFirst
   * is tested for the earlier status and getSecond for the later. This filter selects pairs that
   * passed before and fail now.
   */
  public Filter<Pair<TestReport>> SUCCESS_FAILED_FILTER = new Filter<Pair<TestReport>>() {
    public boolean accept(Pair<TestReport> testReportPair) {
      return SUCCESS_FILTER.accept(testReportPair.getFirst()) && FAILED_FILTER.accept(testReportPair.getSecond());
    }
  };

  /**
   * Failed in the old report, passed in the new one.
   */
  public Filter<Pair<TestReport>> FAILED_SUCCESS_FILTER = new Filter<Pair<TestReport>>() {
    public boolean accept(Pair<TestReport> testReportPair) {
      return FAILED_FILTER.accept(testReportPair.getFirst()) && SUCCESS_FILTER.accept(testReportPair.getSecond());
    }
  };

  public Filter<Pair<TestReport>> FAILED_FAILED_FILTER = new Filter<Pair<TestReport>>() {
    public boolean accept(Pair<TestReport> testReportPair) {
      return FAILED_FILTER.accept(testReportPair.getFirst()) && FAILED_FILTER.accept(testReportPair.getSecond());
    }
  };

  public Filter<Pair<TestReport>> SUCCESS_SUCCESS_FILTER = new Filter<Pair<TestReport>>() {
    public boolean accept(Pair<TestReport> testReportPair) {
      return SUCCESS_FILTER.accept(testReportPair.getFirst()) && SUCCESS_FILTER.accept(testReportPair.getSecond());
    }
  };

  List<TestReport> getAddedTestReports();

  List<TestReport> getDeletedTestReports();

  List<Pair<TestReport>> getTestReportPairs();

  /**
   * The filtered getters return only the elements the filter accepts.
   */
  List<TestReport> getDeletedTestReports(Filter<TestReport> filter);

  List<TestReport> getAddedTestReports(Filter<TestReport> filter);

  List<Pair<TestReport>> getTestReportPairs(Filter<Pair<TestReport>> filter);

  RevisionInfo getOldRevision();

  void setOldRevision(RevisionInfo oldRevision);

  RevisionInfo getNewRevision();

  void setNewRevision(RevisionInfo newRevision);
}
