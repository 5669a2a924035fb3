/*
 * Supplies results for a single run with no old report to compare against, using the filters'
 * all-passed and all-failed sections.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.stats.Statistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WithoutCompareResults implements CompareResults {

	private final TestsReportSectionCompareResult allPassed;
	private final TestsReportSectionCompareResult allFailed;

	public WithoutCompareResults(TestsReportSectionCompareResultFilters filters) {
		allPassed = filters.getAllPassed();
		allFailed = filters.getAllFailed();
	}

	@Override
	public Statistics getBreakdownOfFailuresStatistics() {
		// There is no breakdown without a previous run, so that chart gets empty statistics.
		return new Statistics();
	}

	@Override
	public Statistics getSuiteStatusStatistics() {
		// Unlike WithCompareResults, zero counts are kept here.
		Statistics statistics = new Statistics();
		statistics.put("Passed", allPassed.getCount());
		statistics.put("Failed", allFailed.getCount());
		return statistics;
	}

	@Override
	public Iterator<TestsReportSectionCompareResult> iterator() {
		List<TestsReportSectionCompareResult> list = new ArrayList<TestsReportSectionCompareResult>(2);
		list.add(allFailed);
		list.add(allPassed);
		return list.iterator();
	}

}
