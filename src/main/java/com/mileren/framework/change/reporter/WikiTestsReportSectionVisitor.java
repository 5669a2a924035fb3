/*
 * Renders the detailed table for one comparison section, with status, linked name, failure cause,
 * log links and duration per test. The section calls back handleReportPairs or handleReports. Each
 * pair becomes a small deck with a card for the new revision first and one for the old, each
 * holding a one-row table. All helpers write into one buffer and return it, so the order in which
 * they run lays out the text.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.Pair;
import com.mileren.framework.change.comparator.TestLog;
import com.mileren.framework.change.comparator.TestReport;

import java.util.Iterator;
import java.util.List;

public class WikiTestsReportSectionVisitor implements TestsReportSectionVisitor {

	private final WikiStringBuilder report = new WikiStringBuilder();
	private final TestsReportSectionCompareResult section;

	public WikiTestsReportSectionVisitor(TestsReportSectionCompareResult section) {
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

		// Revisions are read from the section, not from the pairs, so every deck in the section
		// shows the same two labels.
		final String fromRevision = String.valueOf(section.getOldRev().getRevision());
		final String toRevision = String.valueOf(section.getNewRev().getRevision());
		for (Pair<TestReport> pair : reportPairs)
			report.append("{deck:id=f|tablocation=bottom}\n")
					.append("{card:label=Rev.").append(toRevision).append("}\n")
					.append(addTestInfoTable(pair.getSecond()))
					.append("{card}\n")
					.append("{card:label=Rev.").append(fromRevision).append("}\n")
					.append(addTestInfoTable(pair.getFirst()))
					.append("{card}\n")
					.append("{deck}\n")
					.appendLineBreak();

	}

	@Override
	public void handleReports(List<TestReport> reports) {
		if (reports.isEmpty())
			return;
		addTableHeader();
		for (TestReport report : reports)
			addTestInfo(report);
		addTableFooter();
	}

	/**
	 * The header, row and footer are each written by their own call before the outer append
	 * receives the returned buffer. That append ignores it as a self-append, so the order of the
	 * calls alone lays out the table.
	 */
	private WikiStringBuilder addTestInfoTable(TestReport testReport) {
		return report.append(addTableHeader()).append(addTestInfo(testReport)).append(addTableFooter());
	}

	private WikiStringBuilder addTableHeader() {
		return report.append("{table-plus:width=100%|columnAttributes=style=\"vertical-align: top\",style=\"vertical-align: top\",style=\"vertical-align: top\",style=\"vertical-align: top\"}\n")
				.append("|| Status || Permutation || Failure || Logs || Duration ||\n");
	}

	private WikiStringBuilder addTableFooter() {
		return report.append("{table-plus}");
	}

	/**
	 * The cause is wrapped in red. The logs cell is filled by addTestLogs in the middle of the
	 * chain, which works because it writes into the same buffer.
	 */
	public WikiStringBuilder addTestInfo(TestReport testReport) {
		return report.append("| ")
				.append(testReport.isSuccess() ? "(/)" : "(x)")
				.append("| ")
				.appendLink(testReport.getName(), testReport.getCodeUrl())
				.append("| ")
				.append("{color:red}").append(testReport.getCause()).append("{color}")
				.append("| ")
				.append(addTestLogs(testReport.getLogs()))
				.append("| ")
				.append(testReport.getDuration())
				.append("|\n");
	}

	/**
	 * A null list leaves the cell empty. Links are separated by line breaks with none after the
	 * last, so three logs give link, break, link, break, link.
	 */
	public WikiStringBuilder addTestLogs(List<TestLog> testLogs) {
		if (testLogs == null)
			return report;
		final Iterator<TestLog> iterator = testLogs.iterator();
		while (iterator.hasNext()) {
			TestLog log = iterator.next();
			String logName = log.getName();
			String logUrl = log.getUrl();
			report.appendLink(logName, logUrl);
			if (iterator.hasNext())
				report.appendLineBreak();
		}
		return report;
	}
}
