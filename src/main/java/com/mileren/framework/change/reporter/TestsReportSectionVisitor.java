/*
 * Receives a section's contents: plain report lists through handleReports and old/new report pairs
 * through handleReportPairs.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.Pair;
import com.mileren.framework.change.comparator.TestReport;

import java.util.List;

public interface TestsReportSectionVisitor {
  void handleReports(List<TestReport> reports);

  void handleReportPairs(List<Pair<TestReport>> reportPairs);
}
