/*
 * Supplies the comparison report with the six sections from the filters, plus the chart statistics
 * and the order in which non-empty sections become tabs. Each statistic is keyed by a section's
 * name, except the combined "Failed" slice. Zero counts are left out, so the charts show no empty
 * slices.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.stats.Statistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WithCompareResults implements CompareResults {

	private final TestsReportSectionCompareResult regressions;
	private final TestsReportSectionCompareResult unresolved;
	private final TestsReportSectionCompareResult newlyFailed;
	private final TestsReportSectionCompareResult resolved;
	private final TestsReportSectionCompareResult newlyPassed;
	private final TestsReportSectionCompareResult passed;

	public WithCompareResults(TestsReportSectionCompareResultFilters filters) {
		this.regressions = filters.getRegressions();
		this.unresolved = filters.getUnresolved();
		this.newlyFailed = filters.getNewlyFailed();
		this.resolved = filters.getResolved();
		this.newlyPassed = filters.getNewlyPassed();
		this.passed = filters.getPassed();
	}

	@Override
	public Statistics getBreakdownOfFailuresStatistics() {
		Statistics statistics = new Statistics();
		excludeIfZeroValue(statistics, regressions.getName(), regressions.getCount());
		excludeIfZeroValue(statistics, unresolved.getName(), unresolved.getCount());
		excludeIfZeroValue(statistics, newlyFailed.getName(), newlyFailed.getCount());
		return statistics;
	}

	@Override
	public Statistics getSuiteStatusStatistics() {
		Statistics statistics = new Statistics();
		excludeIfZeroValue(statistics, newlyPassed.getName(), newlyPassed.getCount());
		excludeIfZeroValue(statistics, passed.getName(), passed.getCount());
		excludeIfZeroValue(statistics, resolved.getName(), resolved.getCount());
		// Sums the failure kinds. For example, 2 regressions, 0 newly failed and 3 unresolved give
		// Failed 5, while the zero keeps the newly failed slice out of the breakdown chart.
		excludeIfZeroValue(statistics, "Failed", regressions.getCount() + newlyFailed.getCount() + unresolved.getCount());
		return statistics;
	}

	@Override
	public Iterator<TestsReportSectionCompareResult> iterator() {
		List<TestsReportSectionCompareResult> list = new ArrayList<TestsReportSectionCompareResult>(5);
		excludeIfEmptySection(list, regressions);
		excludeIfEmptySection(list, newlyFailed);
		excludeIfEmptySection(list, unresolved);
		excludeIfEmptySection(list, resolved);
		excludeIfEmptySection(list, newlyPassed);
		excludeIfEmptySection(list, passed);
		return list.iterator();
	}

	private void excludeIfZeroValue(Statistics statistics, String key, int value) {
		if (value > 0) statistics.put(key, value);
	}

	private void excludeIfEmptySection(List<TestsReportSectionCompareResult> list, TestsReportSectionCompareResult section) {
		if (section.getCount() > 0) list.add(section);
	}

}
