/*
 * Renders a section as a quote block with one permutation name per line, and no status, link or
 * duration. toWikiString lets the section call back either handler, and for pairs only the second
 * report of each pair is listed. Empty input writes nothing.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.Pair;
import com.mileren.framework.change.comparator.TestReport;

import java.util.ArrayList;
import java.util.List;

public class WikiTestsListReportSectionVisitor implements TestsReportSectionVisitor {

	private final WikiStringBuilder report = new WikiStringBuilder();
	private final TestsReportSectionCompareResult section;

	public WikiTestsListReportSectionVisitor(TestsReportSectionCompareResult section) {
		this.section = section;
	}

	public String toWikiString() {
		section.accept(this);
		return report.toString();
	}

	@Override
	public void handleReportPairs(List<Pair<TestReport>> reportPairs) {
		if (reportPairs.isEmpty())
			return;
		ArrayList<TestReport> reports = new ArrayList<TestReport>();
		for (Pair<TestReport> pair : reportPairs)
			reports.add(pair.getSecond());
		handleReports(reports);
	}

	@Override
	public void handleReports(List<TestReport> reports) {
		if (reports.isEmpty())
			return;
		addHeader();
		for (TestReport report : reports)
			addTestInfo(report);
		addFooter();
	}

	/**
	 * The opening and closing quote macros wrap the whole list, so handleReports writes each of
	 * them once around all the names.
	 */
	private WikiStringBuilder addHeader() {
		return report.append("{quote}\n");
	}

	private WikiStringBuilder addFooter() {
		return report.append("{quote}");
	}

	public WikiStringBuilder addTestInfo(TestReport testReport) {
		return report.append(testReport.getName()).append("\n");
	}

}
