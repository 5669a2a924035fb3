/*
 * Iterable collection of report sections that also exposes suite status and failure breakdown
 * statistics.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.stats.Statistics;

public interface CompareResults extends Iterable<TestsReportSectionCompareResult> {
  Statistics getSuiteStatusStatistics();

  Statistics getBreakdownOfFailuresStatistics();
}
