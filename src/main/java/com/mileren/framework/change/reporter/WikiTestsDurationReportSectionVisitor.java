/*
 * Renders a section as one wiki table with a status icon, a linked permutation name and a duration
 * per test. toWikiString hands the visitor to the section, which calls back handleReportPairs or
 * handleReports. Pairs are reduced to their second (newer) report and then rendered like a plain
 * list. An empty list writes nothing, not even the table frame.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.Pair;
import com.mileren.framework.change.comparator.TestReport;

import java.util.ArrayList;
import java.util.List;

public class WikiTestsDurationReportSectionVisitor implements TestsReportSectionVisitor {

	private final WikiStringBuilder report = new WikiStringBuilder();
	private final TestsReportSectionCompareResult section;

	public WikiTestsDurationReportSectionVisitor(TestsReportSectionCompareResult section) {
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

	private WikiStringBuilder addHeader() {
		return report.append("{table-plus:width=100%|columnAttributes=style=\"vertical-align: top\",style=\"vertical-align: top\",style=\"vertical-align: top\",style=\"vertical-align: top\"}\n")
				.append("|| Status || Permutation || Duration ||\n");
	}

	private WikiStringBuilder addFooter() {
		return report.append("{table-plus}");
	}

	/**
	 * Success shows "(/)" and failure "(x)"; the name links to the test's code URL.
	 */
	public WikiStringBuilder addTestInfo(TestReport testReport) {
		return report.append("| ")
				.append(testReport.isSuccess() ? "(/)" : "(x)")
				.append("| ")
				.appendLink(testReport.getName(), testReport.getCodeUrl())
				.append("| ")
				.append(testReport.getDuration())
				.append("|\n");
	}

}
