/*
 * Publishes a test-suite run's regression results to a wiki, mails a trimmed HTML copy and records
 * totals in a dashboard database. After init wires the wiki client, properties and XML reporter,
 * generate writes the XML report, computes the suite breakdown and appends this build to a history
 * file. It then builds a summary page from that history and a tabbed build page, saves every
 * queued page as a local .wiki file and uploads each one. The mail and dashboard steps come last
 * and run even when earlier steps fail. Meanwhile onTestFinished prints per-test progress to
 * standard output.
 */
package com.mileren.framework.tgrid.report;

import com.mileren.dashboard.DashboardDBReporter;
import com.mileren.framework.change.comparator.RevisionInfo;
import com.mileren.framework.change.comparator.TestsReport;
import com.mileren.framework.change.reporter.WikiComparisonReport;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;
import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.framework.tgrid.util.SimpleHTMLMail;
import com.mileren.framework.tgrid.wiki.WikiContext;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.report.AbstractReporter;
import com.mileren.tgrid.report.ReporterException;
import com.mileren.tgrid.tools.TGridHelper;
import com.mileren.tgrid.tools.wiki.WikiClient;
import com.mileren.tgrid.tools.wiki.WikiConnectionException;
import com.mileren.tgrid.tools.wiki.WikiPage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

public class WikiReporter extends AbstractReporter<PermutationSuiteFactory<PermutationTestUnit>> {

    final static String JIRA_SPRINT_URL_PROP = "jira-sprint-url";
    final static String JIRA_OPEN_DEFECTS_URL_PROP = "jira-open-defects";
    final static String TGRID_WEBSERVER_URL_PROP="tgrid-webserver-url";

    private final String DEFAULT_SUITE_TYPE = "Nightly Regression";
    private String SUITE_BREAK_DOWN_PAGE_NAME = "";
    private final String SUMMARY_PAGE_TITLE = "Regression Report";

    private WikiClient _wikiClient;
    /**
     * Pages are uploaded in list order; comparison pages from the Status tab are queued during
     * getMainPage, so they end up after the summary and build pages that generate inserts at
     * indexes 0 and 1.
     */
    private List<WikiPage> wikiPages;

    private WikiReporterProperties _wikiProperties;
    private SuiteBreakdown _suiteBreakdown;
    private BenchmarkReporterHelper _benchmarReporterHelper;
    private XMLReporter xmlReporter;

    /**
     * Holds the URL of the first uploaded page; it stays null until uploadWikiPages runs.
     */
    private String reportUrl;
    private int results;
    /**
     * Only ever set to true, by manipulateReport, and never reset, so it carries over to later
     * mails from the same instance.
     */
    private boolean highPriority;


    @Override
    public void init() {
        super.init();
        this._suiteBreakdown = getTestSuiteFactory().getSuiteBreakdown();
        _benchmarReporterHelper = new BenchmarkReporterHelper(this);
        this.SUITE_BREAK_DOWN_PAGE_NAME = "Suite break down " + getBuildVersion();

        _wikiProperties = new WikiReporterProperties(getProperties());
        _wikiClient = WikiClient.login(_wikiProperties.getWikiServerUrl(), _wikiProperties.getUsername(), _wikiProperties.getPassword());
        wikiPages = new ArrayList<WikiPage>();
        // Integer.valueOf throws NumberFormatException if the results-in-mail property is not a
        // decimal integer, which aborts init.
        results = Integer.valueOf(_wikiProperties.getResultsInMail());
        createXmlReporter();
    }

    public void generate(List<ITestUnitResult> testResults) {

        final String summaryPageTitle = SUMMARY_PAGE_TITLE + " " + getSuiteVersion();
        String suiteType = getSuiteDescriptor().getProperty("SuiteType",DEFAULT_SUITE_TYPE);
        String buildPageTitle = suiteType + " " + getBuildVersion();

        WikiPage reportPage = null;
        try
        {
            // The XML report is written before getMainPage, whose Status tab reads reports back
            // through xmlReporter.fromXml and prevXml.
            generateXmlReport(testResults);
            // Breakdown must be computed before summarize and getMainPage, which read its
            // included, skipped and total counts.
            _suiteBreakdown.breakdown();
            String summaryWikiPage = null;
            summaryWikiPage = summarize(summaryPageTitle);
            String mainRegressionPage = null;
            try {
                // On IOException the build page content is left null, and that page is still
                // queued and uploaded.
                mainRegressionPage = getMainPage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //Summary page
            WikiPage sumPage = new WikiPage(_wikiProperties.getWikiSpace(), null, summaryPageTitle, summaryWikiPage);
            wikiPages.add(0, sumPage);
            reportPage = new WikiPage(_wikiProperties.getWikiSpace(), summaryPageTitle, buildPageTitle, mainRegressionPage);
            wikiPages.add(1, reportPage);
            backupWikiPagesToFile();
            uploadWikiPages();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            try {
                // This runs in finally so the mail and the dashboard write are attempted even when
                // generation or upload fails, and the dashboard write also when the mail fails.
                // reportUrl is only assigned by uploadWikiPages, and any exception here is only
                // printed.
                try {
                    sendReportByMail(summaryPageTitle + " - " + buildPageTitle, getHtmlContent(reportUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String jvmType = getSuiteDescriptor().getProperty("tgrid-suite-target-jvm");
                // Splitting Build-FileName on dashes takes parts 3 and 4, so "p0-p1-p2-p3-p4"
                // gives "p3" and "p4". A name with fewer than five parts throws, and the outer
                // catch skips the dashboard write.
                String buildVersion = getSuiteDescriptor().getProperty("Build-FileName").split("-")[3];
                // The dashboard gets the build page's URL, while the mail above is built from
                // reportUrl, which points at the summary page.
                DashboardDBReporter.writeToDB(getSuiteDescriptor().getProperty("SuiteType"), getSuiteDescriptor().getProperty("Build-Version"), buildVersion,  getSuiteDescriptor().getProperty("Build-FileName").split("-")[4],  getSuiteDuration(), null,  getTotalPermTests(), getTotalPermFailedTests(), getTotalPermPassedTests(), _suiteBreakdown.getTotalSkipped(), 0, _suiteBreakdown.getTotalOrphans(), createReportUrl(reportPage), jvmType, "tgrid");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void backupWikiPagesToFile() {
        for (WikiPage page : wikiPages) {
            // Spaces become underscores, so a title "Regression Report 8.0" is saved as
            // "Regression_Report_8.0.wiki" in the build report directory.
            String fileName = getBuildReportDir() + "/" + page.getTitlePage().replaceAll(" ", "_") + ".wiki";
            System.out.println("Backup page: " + page.getTitlePage() + " to: " + fileName);
            try {
                TGridHelper.toFile(page.getContext(), fileName, false);
            } catch (IOException e) {
                // A failed write is logged and the loop goes on with the next page.
                System.err.println("Caught exception while backuping up: " + page + " to: " + fileName + " - " + e + "\n" + TGridHelper.getStackTrace(e));
            }
        }
    }

    private void uploadWikiPages() {
        WikiPage mainPage = null;
        for (WikiPage page : wikiPages) {
            // The first page in the list, which is the summary page when called from generate, is
            // the one whose URL becomes reportUrl.
            if (mainPage == null) {
                mainPage = page;
            }
            System.out.println("Uploading page: " + page);
            try {
                _wikiClient.uploadPage(page);
            } catch (WikiConnectionException wce) {
                // Upload failures are logged per page, and reportUrl is still set even if the
                // first page failed to upload.
                System.err.println("Caught exception while uploading page: " + page + " - " + wce + "\n" + TGridHelper.getStackTrace(wce));
            }
        }
        // With an empty list mainPage stays null and reportUrl becomes the empty string.
        reportUrl = createReportUrl(mainPage);
    }

    public String getHtmlContent(String url){
        String content = null;
        URLConnection connection = null;
        Scanner scanner = null;
        try {
            connection =  new URL(url).openConnection();
            scanner = new Scanner(connection.getInputStream());
            // With the end-of-input delimiter the whole response body comes back as a single
            // token.
            scanner.useDelimiter("\\Z");
            content = scanner.next();
        }catch ( Exception ex ) {
            // On any failure content stays null and is still passed to manipulateReport.
            ex.printStackTrace();
        }finally {
            // closing the scanner closes the connection's input stream too
            if ( scanner != null )
                scanner.close();
        }
        // manipulateReport runs before the caller's sendReportByMail call, so highPriority is
        // already decided when the mail flag is read.
        return manipulateReport(content);
    }

    /**
     * Cuts the fetched page down to the table that follows the wiki-content marker, keeping five
     * rows. It flags the mail as high priority when a row shows a success rate below 100%, and
     * makes the first link in each row absolute.
     */
    private String manipulateReport(String content){
        final int MAX_LINES=5;
        final String LINK_PREFIX="http://wiki.example:8090";
        final String startString = "<!-- wiki content -->";
        final String endString = "</tr>";

        int start = content.indexOf(startString);
        int firstTR = content.indexOf(endString, start+startString.length());
        int last = 0;
        for ( int i=0 ; i<MAX_LINES ; i++ ){
            // On the first pass last is 0, so the row starts at the first "</tr>" after the
            // marker; afterwards firstTR is 0, so each row starts at the previous "</tr>". For
            // example, with the marker ending at 121 and "</tr>" tags at 200, 300 and 400, the
            // first two slices are 200 to 300 and 300 to 400.
            int rowStart = last+firstTR;
            last = content.indexOf(endString,rowStart+endString.length());
            firstTR=0;
            // Each check spans one row only; rows without a success rate (the chart's data) are
            // passed over.
            String row = content.substring(rowStart, last);
            if ( row.contains("%") && !row.contains("100%"))
                highPriority = true;
        }

        // Keeps the text from just after the marker through the fifth scanned "</tr>" inclusive.
        // The table's opening tag stays, and its closing tags are added below.
        content = content.substring(start+startString.length(),last+endString.length());
        String tbody="><tbody>";
        // Inserts border attributes just before the tbody, inside the table's opening tag, by
        // matching the text "><tbody>".
        content = content.replace(tbody,"BORDER=10 BORDERCOLOR=RED" + tbody);

        String thref="a href=\"";
        int startHREF, endHREF;
        int startRow = content.indexOf("<tr>");

        for ( int i=0; i<MAX_LINES ; i++ ){
            // Searches for the first href after the current row's "<tr>"; startRow + 1 avoids
            // matching at the row start itself.
            startHREF = content.indexOf(thref, startRow+1);
            endHREF = content.indexOf("\"", startHREF+thref.length());
            String link = content.substring(startHREF+thref.length(),endHREF);
            if ( !link.startsWith(LINK_PREFIX) ){
                // replace rewrites every occurrence of the link, so a relative "/display/X"
                // becomes the prefix followed by "/display/X" wherever it appears.
                content = content.replace(link,LINK_PREFIX+link);
            }
            startRow = content.indexOf("<tr>",endHREF);
        }

        // The closing tags appended next balance the table and tbody that the cut left open.
        content = "<html>" + content;
        content += "</tbody> </table> </html>";

        return content;
    }

    private String createReportUrl(WikiPage page) {
        if ( page == null )
            return "";
        String title = page.getTitlePage();
        // Only spaces are encoded, so "Regression Report 8.0" becomes "Regression%20Report%208.0";
        // a null page yields "".
        title = title.replaceAll(" ", "%20");
        return _wikiClient.getServerAdString() + "/display/" + page.getWikiSpace() + "/" + title;
    }

    private void sendReportByMail(String title, String content) throws Exception{
        // The mail host is reached with the same username and password used for the wiki login.
        SimpleHTMLMail.send(_wikiProperties.getMailHost(),
                _wikiProperties.getUsername(),
                _wikiProperties.getPassword(),
                title,
                content,
                _wikiProperties.getRecipients(),
                highPriority);
    }

    private void createXmlReporter() {
        try {
            this.xmlReporter = XMLReporter.newXmlReporter(getTestSuiteFactory());
        } catch (ReporterException e) {
            // A ReporterException here is rethrown unchecked, so init fails rather than leaving
            // xmlReporter null.
            throw new RuntimeException(e);
        }
    }

    private void generateXmlReport(
            List<ITestUnitResult> testResults) throws ReporterException {
        xmlReporter.generate(testResults);
    }

    private String getMainPage() throws IOException{
        StringBuilder sb = new StringBuilder();
        // Wraps the tabs in a deck of cards; each append method below adds one card, in this
        // order, and some add none.
        sb.append("{composition-setup}\n");
        sb.append("{deck:id=mainDeck|class=aqua}\n");
        appendBenchmarkTab(sb);
        appendSummaryTab(sb);
        appendStatusTab(sb);
        appendSuiteBreakdownTab(sb);
        appendSuiteConfigurationTab(sb);
        appendWarningsTab(sb);
        sb.append("{deck}\n");
        return sb.toString();
    }

    private void appendBenchmarkTab(StringBuilder sb) {
        String benchmarkMarkup = _benchmarReporterHelper.toWikiMarkup(this.getTestResults());
        // The Benchmark card is left out when the helper returns null markup.
        if(benchmarkMarkup != null) {
            sb.append("{card:label=Benchmark|default=true}\n");
            sb.append(benchmarkMarkup);
            sb.append("{card}\n");
        }
    }

    private void appendWarningsTab(StringBuilder sb) {
        String warnings = getTestSuiteFactory().getWarning() ;
        // An empty warning string adds no card.
        if(warnings.length() > 0) {
            sb.append("{card:label=Warnings}\n");
            sb.append(warnings + "\n");

            sb.append("{card}\n");
        }
    }

    private void appendSuiteConfigurationTab(StringBuilder sb) {
        sb.append("{card:label=Suite Configuration}\n");
        sb.append(getSuiteDescriptor() + "\n");
        sb.append("{card}\n");
    }

    private void appendSummaryTab(StringBuilder sb) {
        sb.append("{card:label=Summary}\n");

        appendTimestampTabContent(sb);
        appendSuiteSummaryTabContent(sb);

        appendPackageSummaryTabContent(sb);
        appendTestSummaryTabContent(sb);

        sb.append("{card}\n");
    }

    private void appendTimestampTabContent(StringBuilder sb) {
        sb.append(new Date())
                .append("\n");
    }

    private void appendSuiteSummaryTabContent(StringBuilder sb) {

        sb.append("h1. Suite Summary\n");

        sb.append("|| Tests || Defects || Failures || Included/Skipped/Total || Success Rate || Duration ||\n");
        // Defects counts failed suite tests and Failures counts failed permutations; both are
        // shown in red only when above zero.
        sb.append("| " + getTotalSuiteTests() + " | "
                + markupNumericColor(getTotalSuiteFailedTests(), "red") + " | "
                + markupNumericColor(getTotalPermFailedTests(), "red") + " | "
                + _suiteBreakdown.getTotalIncluded() + " / " + _suiteBreakdown.getTotalSkipped() + " / " + _suiteBreakdown.getTotal() + " | "
                + getSuccessRate() + "% | "
                + TGridHelper.timeFormat(getSuiteDuration()) + " |\n"
            );

    }

    private void appendPackageSummaryTabContent(StringBuilder sb) {
        sb.append("h1. Failed Package Summary\n");
        //header
        sb.append("{table-plus}\n");
        sb.append("|| Package || Tests || Defects ||\n");
        //content
        Iterator<Map.Entry<String, PackageDescriptor>> iter = getPackageDescriptors().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PackageDescriptor> testPackage = iter.next();
            AbstractReporter.PackageDescriptor pd = testPackage.getValue();
            // Only packages with at least one failure get a row, so the table may have just its
            // header.
            if (pd.getTotalFailed() > 0) {
                sb.append("| " + testPackage.getKey() + "| "
                        + pd.getTotalTests() + " | "
                        + markupNumericColor(pd.getTotalFailed(), "red") + " |\n"
                );
            }
        }
        //footer
        sb.append("{table-plus}\n");
    }

    private void appendTestSummaryTabContent(StringBuilder sb) {
        sb.append("h1. Failed Test Summary\n");
        //header
        sb.append("{table-plus}\n");
        sb.append("|| Test || Total Permutations || Failed Permutations ||\n");
        //content
        List<TestDescriptor> tdList = getAllTestDescriptors();
        for (TestDescriptor td : tdList) {
            if (td.isFailed()) {
                sb.append("| " + td.getTestName() + " | "
                        + td.getTotalPermutations() + "|"
                        + markupNumericColor(td.getTotalFailedPermutations(), "red") + " |\n");
            }
        }
        //footer
        sb.append("{table-plus}\n");
    }

    private void appendStatusTab(StringBuilder sb) {
        TestsReport newTestsReport = getNewTestsReport();
        // The previous report is looked up from the new report's revision info, so the new one
        // must load first.
        TestsReport oldTestsReport = getOldTestsReport(newTestsReport.getRevisionInfo());

        WikiContext wikiContext = new WikiContext();
        wikiContext.setBuildVersion(getBuildVersion());
        wikiContext.setReportPageName("ComparisonReport");
        wikiContext.setWikiSpaceName(_wikiProperties.getWikiSpace());

        WikiComparisonReport wikiComparisonReport = new WikiComparisonReport(oldTestsReport, newTestsReport);

        List<WikiPage> toWikiPages = wikiComparisonReport.toWikiPages(wikiContext);
        // The first comparison page is inlined into the Status card; the remaining pages are
        // queued and uploaded as separate pages.
        WikiPage statusPage = toWikiPages.remove(0);

        sb.append("{card:label=Status|default=true}\n");

        sb.append(statusPage.getContext());

        sb.append("{card}\n");

        wikiPages.addAll(toWikiPages);
    }

    private TestsReport getNewTestsReport() {
        String revision = getGitRevision();
        // Only the first dash is removed from the build version, as XMLReporter does when it names
        // the file, so "12.1.0-m1-b32481" with revision r becomes the key "12.1.0m1-b32481-r".
        String buildNumber = getBuildVersion().replaceFirst("-", "");

        return this.xmlReporter.fromXml(buildNumber + "-" + revision);
    }

    private TestsReport getOldTestsReport(RevisionInfo revisionInfo) {
        return this.xmlReporter.prevXml(revisionInfo);
    }

    private void appendSuiteBreakdownTab(StringBuilder sb) {
        // The Suite Breakdown card is added only when some tests were skipped.
        if (_suiteBreakdown.getTotalSkipped() == 0) {
            return;
        }
        sb.append("{card:label=Suite Breakdown}\n");
        sb.append(this._suiteBreakdown.toWikiString());
        sb.append("{card}\n");
    }

    /**
     * Names, in order, the fields that getHistogramChart assigns to the "|"-separated tokens of
     * each history line. Because the build link itself contains a "|", BUILD_NUM receives "[ver
     * (rev.r)", WIKI_SPACE receives "space:type ver]", TOTAL_TESTS the test count and
     * TOTAL_DEFECTS the failed-test count.
     */
    enum SummaryTokenEnum {
        STATUS,
        BUILD_NUM,
        WIKI_SPACE,
        TOTAL_TESTS,
        TOTAL_DEFECTS,
        INACTIVE_PERMUTATIONS,
        SUCESS_RATE,
        DATE,
        DOWNLOAD_LINK
    }

    /**
     * Groups tokens by field, creating each field's list on first use, so each list holds one
     * value per history line in file order.
     */
    private static void appendHistogramContent(HashMap<SummaryTokenEnum, List<String>> table, SummaryTokenEnum tokenEnum, String tokenContent){
        List<String> enumTokenList = table.get(tokenEnum);
        if (enumTokenList == null){
            enumTokenList = new ArrayList<String>();
            table.put(tokenEnum,enumTokenList);
        }
        enumTokenList.add(tokenContent);
    }

    private String getHistogramChart(List<String> historyList){

        HashMap<SummaryTokenEnum, List<String>> chartTable = new HashMap<SummaryTokenEnum, List<String>>();
        for( String line : historyList ) {
            // StringTokenizer skips empty tokens, so a line starting with "| (/)|" yields " (/)"
            // as its first token, which goes to STATUS.
            StringTokenizer st = new StringTokenizer(line, "|",false);
            SummaryTokenEnum[] enumValues = SummaryTokenEnum.values();
            for(SummaryTokenEnum enumVal : enumValues) {
                if(st.hasMoreTokens()) {
                    appendHistogramContent(chartTable,enumVal, st.nextToken());
                }
            }
        }

        // More than four history lines give 80 pixels per build (10 lines give 800); otherwise the
        // width is 300.
        String chartWidth = (historyList.size()>4) ? String.valueOf(historyList.size()*80) : "300";

        StringBuilder sb = new StringBuilder();
        sb.append("{chart:type=line | title=Regression Histogram | ylabel=Tests | xlabel=Build history | dataDisplay=false | width="+chartWidth+"}\n");

        sb.append("|| ");
        List<String> buildTokens = chartTable.get(SummaryTokenEnum.BUILD_NUM);
        for(String token : buildTokens) {
            // substring(1) drops the leading "[" of the build link token, leaving "ver (rev.r)" as
            // the column label.
            sb.append("|| " + token.substring(1));
        }
        sb.append("||\n");
        sb.append("|| Defects");
        List<String> defectTokens = chartTable.get(SummaryTokenEnum.TOTAL_DEFECTS);
        for(String token : defectTokens ) {
            sb.append("| " + token);
        }
        sb.append("|\n");
        sb.append("|| Total Tests");
        List<String> testTokens = chartTable.get(SummaryTokenEnum.TOTAL_TESTS);
        for(String token : testTokens ) {
            sb.append("| " + token);
        }
        sb.append("|\n");

        sb.append("{chart}\n");

        return sb.toString();
    }

    private String summarize(String historyFileName) throws IOException {
        // The history file name comes from the page title, so "Regression Report 8.0" becomes
        // "regression-report-8.0".
        historyFileName = historyFileName.replace(' ', '-').toLowerCase();

        String buildWebURL = " ";
        try {
            String buildFileName = getSuiteDescriptor().getProperty("Build-FileName");
            String buildUrl = getSuiteDescriptor().getProperty("Build-Url");
            // only link the build when its URL is well-formed
            new URL(buildUrl);
            buildWebURL = "[" + buildFileName + " | " + buildUrl + "]";
        } catch (MalformedURLException ex) {
        }

        String targetJVMType = getSuiteDescriptor().getProperty("tgrid-suite-target-jvm", "");
        String summaryHistoryFile = getBaseBuildDir() + "/../" + "summary-report" + "/" + historyFileName + ".wiki";

        String suiteType = getSuiteDescriptor().getProperty("SuiteType", DEFAULT_SUITE_TYPE);

        // "(/)" marks a build with no failed suite tests and "(x)" any other, as wiki status
        // icons.
        String buildStatus = getTotalSuiteFailedTests() == 0 ? "(/)" : "(x)";
        // The link contains a "|" between its label and target, which shifts later token positions
        // in getHistogramChart.
        String regressionPageLink = "[" + getBuildVersion() + " (rev."+getGitRevision()+")" + "|" + _wikiProperties.getWikiSpace() + ":" + suiteType + " " + getBuildVersion() + "]";
        String summaryHistory = "| " + buildStatus + "|"
                + regressionPageLink + " | "
                + getTotalSuiteTests() + " | "
                + getTotalSuiteFailedTests() + " | "
                + getTotalPermFailedTests() + "|"
                + _suiteBreakdown.getTotalIncluded() + " / " + _suiteBreakdown.getTotalSkipped() + " / " + _suiteBreakdown.getTotal() + " | "
                + getSuccessRate() + "%  | "
                + getBuildDate() + "|"
                + buildWebURL + "|"
                + targetJVMType + "|";


        // The flag passed here is true, unlike the false used for page backups; the file's lines
        // are then read back as the full build history, including this build.
        TGridHelper.toFile(summaryHistory, summaryHistoryFile, true);

        StringBuilder sb = new StringBuilder();

        sb.append("h1. Regression Results: \n");
        sb.append("|| Status || Build || Tests || Defects || Failures || Included/Skipped/Total || Success Rate || Build Date || Download || JVM Type ||\n");

        List<String> historySummaryList = TGridHelper.getFileLines(summaryHistoryFile);
        // The chart is built before the reverse below, which reorders the same list in place, so
        // the chart runs oldest to newest while the table lists newest first.
        String histogramChart = getHistogramChart(historySummaryList);

        Collections.reverse(historySummaryList);

        for (String line : historySummaryList) {
            sb.append(line + "\n");
        }

        sb.append("----\n");
        sb.append(histogramChart);
        sb.append("----\n");
        return sb.toString();
    }

    private String markupNumericColor(int numeric, String color) {
        // Only positive values are wrapped, so 3 with "red" gives "{color:red}3{color}", while 0
        // or a negative prints plainly.
        if (numeric > 0)
            return "{color:" + color + "}" + numeric + "{color}";
        return String.valueOf(numeric);
    }

    @Override
    public void onTestFinished(int seqId, ITestUnitResult testResult){
        super.onTestFinished(seqId, testResult);
        // The total comes from the factory's test suite, while the passed and failed counts come
        // from the superclass, which is updated by the super call above.
        int totalTests = getTestSuiteFactory().getTestSuite().testCount();
        String exception = testResult.getException() != null ? testResult.getException() : "";

        StringBuilder outputBuf = new StringBuilder();
        outputBuf.append("\n(" + getPassedSoFar()  + " passed, " + getFailedSoFar()  + " failed, " + totalTests + " total)");
        outputBuf.append("\n" + seqId + ". " + getStatusFormat(testResult) + " - " + testResult.getTestUnit() + "\n");
        if ( exception != null )
            outputBuf.append(exception);

        // Each log link value from the XML reporter is printed on its own line after the exception
        // text.
        Map<String , String> testLogs = xmlReporter.getTestLogs(testResult);
        Iterator<Map.Entry<String, String>> iter = testLogs.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> logEntry = iter.next();
            String logFileLink = logEntry.getValue();
            outputBuf.append(logFileLink + "\n");
        }
        outputBuf.append("host: [" + testResult.getPlatformCapability().getHostAddress() + "]\n");
        System.out.println(outputBuf.toString());
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }

    public static void main(String[] args) throws Exception{
        WikiReporter reporter = new WikiReporter();
        // Runs only the fetch-and-trim path on a fixed page, which uses no field set by init, and
        // discards the resulting HTML.
        reporter.getHtmlContent("http://wiki.example:8090/display/TGRID/Regression+Report+8.0.0+Sprint+11");
    }
}
