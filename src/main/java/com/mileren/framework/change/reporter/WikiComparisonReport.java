/*
 * Renders a comparison of an old and a new test-run report as wiki markup, split across a main
 * page and any number of sub-pages. One shared WikiStringBuilder collects the main page. Pie-chart
 * placeholders are written first, then a deck of tabs: one per non-empty comparison section, a
 * failed-permutations tab, a changeset tab and a duration tab. Only after the tabs are built are
 * the placeholders replaced by chart markup. Section text too long to embed becomes extra WikiPage
 * entries, and toWikiPages returns them after the main page. When the old report holds no runs,
 * single-run results replace the comparison and the changeset tab is left out.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.TestsReport;
import com.mileren.framework.change.stats.Statistics;
import com.mileren.framework.change.stats.WikiChartStatistics;
import com.mileren.framework.tgrid.wiki.WikiContext;
import com.mileren.framework.tgrid.wiki.WikiPageSplit;
import com.mileren.tgrid.tools.wiki.WikiPage;

import java.util.ArrayList;
import java.util.List;

public class WikiComparisonReport {

	private final TestsReport oldReport;
	private final TestsReport newReport;

	private final TestsReportSectionCompareResultFilters filters;
	private final CompareResults compareResults;
	private final Statistics changesetStatistics = new Statistics();

	/**
	 * Main-page buffer that every add* helper writes into and then returns. Chained appends of
	 * those results are therefore self-appends that do nothing, and the text lands in the order
	 * the calls run.
	 */
	private final WikiStringBuilder report = new WikiStringBuilder();
	/**
	 * Sub-pages created by addContentIntoPage while the main page's tabs are written; the main
	 * page is put in front of them at index 0.
	 */
	private final List<WikiPage> wikiPages = new ArrayList<WikiPage>();

	/**
	 * Set by toWikiPages and read by createWikiPage and buildWikiPageName, so those two must run
	 * only after it is assigned.
	 */
	private WikiContext wikiContext;

	public WikiComparisonReport(TestsReport oldReport, TestsReport newReport) {
		this.oldReport = oldReport;
		this.newReport = newReport;
		this.filters = new TestsReportSectionCompareResultFilters(oldReport, newReport);
		// The mode is fixed at construction: an old report with no runs selects the single-run
		// summary instead of the six-way comparison.
		if (noComparison())
			compareResults = new WithoutCompareResults(filters);
		else
			compareResults = new WithCompareResults(filters);
	}

	private boolean noComparison() {
		return oldReport.getReports().isEmpty();
	}

	/**
	 * Flattens the pages into text, with the main page first. Each page is written as
	 * "space>parent>title", a newline, its content and a newline.
	 */
	public String toWikiString(WikiContext wikiContext) {
		StringBuilder output = new StringBuilder();
		List<WikiPage> wikiPages = toWikiPages(wikiContext);
		for (WikiPage page : wikiPages)
			output.append(page.getWikiSpace()).append(">")
					.append(page.getParentPage()).append(">")
					.append(page.getTitlePage())
					.append("\n")
					.append(page.getContext())
					.append("\n");
		return output.toString();
	}

	public List<WikiPage> toWikiPages(WikiContext wikiContext) {
		this.wikiContext = wikiContext;
		wikiPages.clear();
		// The placeholders must already be in the buffer when updatePieCharts searches for it, so
		// the chart update comes last.
		report.append(addPieCharts())
				.append(addComparisonTabs())
				.append(updatePieCharts());
		// The main page is created last because its content is complete only now. It goes in at
		// index 0 so it comes before the sub-pages added while its tabs were written.
		wikiPages.add(0, createWikiPage(buildWikiPageName(wikiContext.getReportPageName()), report.toString()));
		return wikiPages;
	}

	private WikiStringBuilder addPieCharts() {
		return report.append(addSuiteStatusPieChartTmplHolder())
				.append(addFailureBreakdownPieChartTmplHolder())
				.append(addChangesetPieChartTmplHolder())
				.appendLineBreak()
				.appendLineBreak();
	}

	private WikiStringBuilder addSuiteStatusPieChartTmplHolder() {
		return report.append("{#suite-status}");
	}

	private WikiStringBuilder addFailureBreakdownPieChartTmplHolder() {
		return report.append("{#breakdown-of-failures}");
	}

	private WikiStringBuilder addChangesetPieChartTmplHolder() {
		return report.append("{#changeset}");
	}

	/**
	 * The changeset card inside this deck appears only in comparison mode.
	 */
	private WikiStringBuilder addComparisonTabs() {
		return report.append("{deck:id=diff}\n")
				.append(addComparisonTabsContent())
				.append(addAllFailedTabsContent())
				.append(addChangesetTabsContent())
				.append(addMaxDurationsTabsContent())
				.append("{deck}\n");
	}

	private WikiStringBuilder addComparisonTabsContent() {
		for (TestsReportSectionCompareResult section : compareResults)
			report.append(addComparisonTab(section));
		return report;
	}

	/**
	 * The section is first rendered into the visitor's own buffer, so that the length of the text
	 * can decide how addContentIntoPage places it.
	 */
	private WikiStringBuilder addComparisonTab(TestsReportSectionCompareResult section) {
		final WikiTestsReportSectionVisitor sectionVisitor = new WikiTestsReportSectionVisitor(section);
		final String sectionContent = sectionVisitor.toWikiString();
		return report.append("{card:label=*")
				.append(section.getName())
				.append("*}\n")
				.append("h1.").append(section.getDescription()).append("\n")
				.append(addContentIntoPage(section.getName(), sectionContent))
				.append("{card}\n");
	}

	/**
	 * WikiPageSplit chooses one of three placements from the content length. The text is either
	 * embedded as is, or moved to a new sub-page that is pulled back with an include macro or
	 * reached only through a link. Sub-pages get a composition-setup line in front of the content
	 * and a name with the build and revision suffix.
	 */
	private WikiStringBuilder addContentIntoPage(String title, String content) {
		final int length = content.length();
		if (WikiPageSplit.shouldEmbedContent(length))
			return report.append(content);
		final String wikiPageName = buildWikiPageName(title);
		final String newPageContent = "{composition-setup}\n" + content;
		wikiPages.add(createWikiPage(wikiPageName, newPageContent));
		if (WikiPageSplit.shouldIncludeContent(length))
			return report.appendInclusion(wikiPageName)
					.appendLineBreak();
		return report.appendLink("link to " + wikiPageName, wikiPageName)
				.appendLineBreak();
	}

	/**
	 * Lists only the names of failing permutations, for regressions, newly failed and unresolved
	 * in that order.
	 */
	private WikiStringBuilder addAllFailedTabsContent() {
		report.append("{card:label=*")
				.append("Failed Permutations")
				.append("*}\n")
				.append("h1.").append("Summary of all failed test permutations").append("\n");
		addAllFailedTabContent(filters.getRegressions());
		addAllFailedTabContent(filters.getNewlyFailed());
		addAllFailedTabContent(filters.getUnresolved());
		report.append("{card}\n");
		return report;
	}

	/**
	 * A section with a count of zero or less adds nothing, not even its heading. The section name
	 * seeds the sub-page name if the list is split off.
	 */
	private void addAllFailedTabContent(TestsReportSectionCompareResult section) {
		if (section.getCount() <= 0)
			return;
		final WikiTestsListReportSectionVisitor sectionVisitor = new WikiTestsListReportSectionVisitor(section);
		final String sectionContent = sectionVisitor.toWikiString();
		report.append("h2.").append(section.getName() + " Permutations").append("\n")
				.append(addContentIntoPage(section.getName(), sectionContent))
				.append("\n");
	}

	/**
	 * Uses the filters' all-sorted-tests section, so the table keeps whatever order that section
	 * holds.
	 */
	private WikiStringBuilder addMaxDurationsTabsContent() {
		report.append("{card:label=*")
				.append("Max Permutations Duration")
				.append("*}\n")
				.append("h1.").append("Summary of top test permutations duration").append("\n");
		addAllMaxDurationsTabContent(filters.getAllSortedTests());
		report.append("{card}\n");
		return report;
	}

	private void addAllMaxDurationsTabContent(TestsReportSectionCompareResult section) {
		if (section.getCount() <= 0)
			return;
		final WikiTestsDurationReportSectionVisitor sectionVisitor = new WikiTestsDurationReportSectionVisitor(section);
		final String sectionContent = sectionVisitor.toWikiString();
		report.append("h2.").append(section.getName()).append("\n")
				.append(addContentIntoPage(section.getName(), sectionContent))
				.append("\n");
	}

	private WikiPage createWikiPage(String pageName, String pageContent) {
		return new WikiPage(wikiContext.getWikiSpaceName(), wikiContext.getReportPageName(), pageName, pageContent);
	}

	/**
	 * Example: page name "Regressions", build version "12" and new revision "a1b2" give
	 * "Regressions-b.12-r.a1b2".
	 */
	private String buildWikiPageName(String pageName) {
		return pageName + "-b." + wikiContext.getBuildVersion() + "-r." + newReport.getRevisionInfo().getRevision();
	}

	/**
	 * Each replaceTemplate call swaps only the first occurrence of its placeholder, and leaves the
	 * buffer unchanged if the placeholder is absent.
	 */
	private WikiStringBuilder updatePieCharts() {
		report.replaceTemplate("{#suite-status}", buildSuiteStatusPieChart().toWikiString());
		report.replaceTemplate("{#breakdown-of-failures}", buildBreakdownOfFailuresPieChart().toWikiString());
		report.replaceTemplate("{#changeset}", buildChangesetPieChart().toWikiString());
		return report;
	}

	/**
	 * Colours are keyed by statistic name. "Passed" and "Failed" also match the keys
	 * WithoutCompareResults uses, so both modes get coloured slices for them.
	 */
	private WikiChartStatistics buildSuiteStatusPieChart() {
		WikiChartStatistics suiteStatusPieChart = new WikiChartStatistics(compareResults.getSuiteStatusStatistics());
		suiteStatusPieChart.setTitle("Suite Status");
		suiteStatusPieChart.setSubTitle(getRevisionScopeSubTitle());
		suiteStatusPieChart.showLegend(false);
		suiteStatusPieChart.assignColor("Resolved", "#00CC00");
		suiteStatusPieChart.assignColor("Newly Passed", "#99CC00");
		suiteStatusPieChart.assignColor("Passed", "#009900");
		suiteStatusPieChart.assignColor("Failed", "#FF0000");
		return suiteStatusPieChart;
	}

	private WikiChartStatistics buildBreakdownOfFailuresPieChart() {
		WikiChartStatistics breakdownOfFailuresPieChart = new WikiChartStatistics(compareResults.getBreakdownOfFailuresStatistics());
		breakdownOfFailuresPieChart.setTitle("Breakdown Of Failures");
		breakdownOfFailuresPieChart.setSubTitle(getRevisionScopeSubTitle());
		breakdownOfFailuresPieChart.showLegend(false);
		breakdownOfFailuresPieChart.assignColor("Regressions", "#FF0000");
		breakdownOfFailuresPieChart.assignColor("Unresolved", "#FF9900");
		breakdownOfFailuresPieChart.assignColor("Newly Failed", "#FFFF66");
		return breakdownOfFailuresPieChart;
	}

	private WikiChartStatistics buildChangesetPieChart() {
		WikiChartStatistics changesetPieChart = new WikiChartStatistics(changesetStatistics);
		changesetPieChart.setTitle("Changeset");
		changesetPieChart.setSubTitle(getRevisionScopeSubTitle());
		changesetPieChart.showLegend(false);
		return changesetPieChart;
	}

	/**
	 * With a comparison the subtitle shows the range: old "100" and new "105" give "Rev.100 -
	 * Rev.105". Without a comparison it shows only "Rev.105".
	 */
	private String getRevisionScopeSubTitle() {
		if (noComparison())
			return "Rev." + newReport.getRevisionInfo().getRevision();
		return "Rev." + oldReport.getRevisionInfo().getRevision() + " - Rev." + newReport.getRevisionInfo().getRevision();
	}

	/**
	 * Without an old report there is no second revision to diff against, so no card is written.
	 */
	private WikiStringBuilder addChangesetTabsContent() {
		if (noComparison()) return report;
		return report.append("{card:label=*Changeset*}\n")
				.append("{deck:id=change}\n")
				.append(addChangesetTabContent("XAP", "https://code.example/sample-org/sample-repo"))
				.append("{deck}\n")
				.append("{card}\n");
	}

	/**
	 * Both revisions are cut down to their trailing part, so the link takes the form
	 * url/compare/old...new. The link text goes through addContentIntoPage like any other section.
	 */
	private WikiStringBuilder addChangesetTabContent(String tabTitle, String url) {
		final String oldRevision = extractPureRevision(oldReport.getRevisionInfo().getRevision());
		final String newRevision = extractPureRevision(newReport.getRevisionInfo().getRevision());
		return report.append("{card:label=*" + tabTitle + "*}\n")
				.append("h1.Changeset via Github\n")
				.append(
						addContentIntoPage("Changeset", String.format("[Click to see changes between the revisions| %s/compare/%s...%s]", url, oldRevision, newRevision))
				)
				.append("{card}\n");
	}

	/**
	 * Takes the part after the last hyphen: XMLReporter writes the build number, which may hold
	 * hyphens of its own, then a hyphen and the source revision.
	 */
	private String extractPureRevision(String revision) {
		// With no hyphen, lastIndexOf gives -1 and the whole string is kept; a trailing hyphen
		// gives an empty string.
		return revision.substring(revision.lastIndexOf('-') + 1);
	}

}
