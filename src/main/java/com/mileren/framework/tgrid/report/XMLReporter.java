/*
 * Turns a run's test results into an XML summary that is stored under a fixed folder in the grid
 * root, one file per revision, and reads earlier summaries back for comparison. generate turns
 * each result into a TestReport with links to its source and logs on the build web server. It adds
 * revision info taken from the first result and the build settings, then writes the whole report
 * with XStream through toXml. fromXml and prevXml read files with the same XStream aliases, and
 * prevXml searches files with a smaller build number, newest first, for one whose revision info
 * matches. init must run before any link is built, because links read the properties it loads.
 */
package com.mileren.framework.tgrid.report;

import com.mileren.framework.change.comparator.RevisionInfo;
import com.mileren.framework.change.comparator.TestLog;
import com.mileren.framework.change.comparator.TestReport;
import com.mileren.framework.change.comparator.TestsReport;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;
import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.TestSuiteFactory;
import com.mileren.tgrid.report.AbstractReporter;
import com.mileren.tgrid.report.ReporterException;
import com.mileren.tgrid.report.ReporterFactory;
import com.mileren.tgrid.tools.TGridHelper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLReporter extends AbstractReporter<PermutationSuiteFactory<PermutationTestUnit>> {

    /**
     * Stays null until init runs, so every method that builds a web link depends on init having
     * been called first.
     */
    private XmlReporterProperties xmlReporterProperties;

    /**
     * Computed once when the class loads. Every report is written to and read from this single
     * folder, so reports from different suites share it and are told apart only by file name and
     * revision info.
     */
    private static final String FILE_DIR = TGridHelper.getTGridRootDir()
            + "/local-builds/" + "summary-report" + "/change_git";
    private static final String XML_SUFFIX = ".xml";

    /**
     * The factory result is cast directly, so a factory that returned another reporter type would
     * fail here with a ClassCastException.
     */
    public static XMLReporter newXmlReporter(TestSuiteFactory suiteFactory) throws ReporterException {
        //Note XmlReporter must extend AbstractReporter
        return (XMLReporter) ReporterFactory.newInstance(XMLReporter.class.getName(), suiteFactory);
    }

    @Override
    public void init() {
        super.init();

        // Wraps the reporter's properties so that getWebserverUrl reads the "webserver-url" key
        // from them.
        xmlReporterProperties = new XmlReporterProperties(getProperties());
    }


    /**
     * The list must not be empty, because the revision info is read from element 0 and an empty
     * list throws IndexOutOfBoundsException.
     */
    public void generate(List<ITestUnitResult> testResults) {

        TestsReport testsReport = new TestsReport();
        testsReport.setReports(convertTestResultsIntoTestReportList(testResults));
        testsReport.setRevisionInfo(createRevisionInfo(testResults.get(0)));
        toXml(testsReport);

    }

    private String toFileName(String revision) {
        return revision + XML_SUFFIX;
    }

    private String fromFileName(String fileName) {
        return fileName.substring(0, fileName.length() - XML_SUFFIX.length());
    }

    public void toXml(TestsReport report) {
        // The file name is the revision plus ".xml". FileWriter truncates an existing file, so a
        // second report for the same revision replaces the first.
        FileWriter fwriter = newFileWriter(toFileName(report.getRevisionInfo().getRevision()));
        XStream xstream = new XStream();
        // The same aliases are applied in fromXml, so element names written here read back into
        // the same classes.
        aliasXStreamObject(xstream);
        try {
            xstream.toXML(report, fwriter);
        } finally {
            // Runs even when serialization throws, so the file handle is released on every path.
            closeFile(fwriter);
        }
    }

    private FileWriter newFileWriter(String fileName) {
        try {
            // creates the missing parents too, so a fresh root gets the whole report folder
            new File(FILE_DIR).mkdirs();
            // The IOException is rethrown unchecked, so toXml needs no throws clause and a write
            // failure stops the caller.
            return new FileWriter(new File(FILE_DIR, fileName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public TestsReport fromXml(String revision) {
        FileReader freader = newFileReader(toFileName(revision));
        XStream xstream = new XStream();
        aliasXStreamObject(xstream);
        try {
            return (TestsReport) xstream.fromXML(freader);
        } finally {
            closeFile(freader);
        }
    }

    private FileReader newFileReader(String fileName) {
        try {
            // A revision with no file fails here with a RuntimeException that wraps
            // FileNotFoundException. prevXml only catches XStreamException, so this would reach
            // its caller.
            return new FileReader(new File(FILE_DIR, fileName));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void closeFile(Closeable file) {
        try {
            // A close failure is only printed. If the try body already threw, that exception is
            // not replaced by this one.
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * private helper functions
     */

    private List<TestReport> convertTestResultsIntoTestReportList(List<ITestUnitResult> results) {

        List<TestReport> testReports = new ArrayList<TestReport>(results.size());

        for (ITestUnitResult<ITestUnit> result : results) {
            TestReport testReport = new TestReport();

            testReport.setName(result.getTestUnit().toString());
            // The class name decides the source link, while the display name above comes from the
            // test unit's toString.
            testReport.setCodeUrl(getTestSourceURL(result.getTestUnit().getClassName()));
            // The raw duration from the result is passed through TGridHelper.clockFormat, so the
            // XML holds its formatted string rather than a number.
            testReport.setDuration(TGridHelper.clockFormat(result.getDuration()));
            testReport.setLogs(convertToTestLogList(getTestLogs(result)));

            // Only failing tests get a cause. Passing tests get no cause text at all.
            if (!result.isPassed()) {
                testReport.setFailed(true);
                testReport.setCause(convertExceptionIntoString(result));
            }

            testReports.add(testReport);
        }
        return testReports;
    }

    /**
     * Java string concatenation turns an unset webserver-url into the literal text "null", which
     * gives "null/build_<version>".
     */
    private String getWebserverBuildUrl() {
        /**
         * return the web server URL of the current build,
         * e.g, <webserver-url>/build_<build-version>
         */
        return xmlReporterProperties.getWebserverUrl() + "/build_" + getBuildVersion();
    }

    private String getTestSourceURL(String testClassName) {
        /**
         * return a string containing a link to the source code of the test
         * e.g, <webserver-url>/build_<build-version>/QA/src-html/org/openspaces/admin/pu/ProcessingUnitTest.java.html
         */
        String convTestClassName = testClassName.replace(".", "/");

        // For example, "com.acme.FooTest" becomes
        // "<webserver-url>/build_<version>/QA/src-html/com/acme/FooTest.java.html".
        return getWebserverBuildUrl() + "/" + "QA" + "/src-html/" + convTestClassName + ".java.html";
    }

    protected Map<String, String> getTestLogs(ITestUnitResult testResult) {

        Map<String, String> logsMap = new LinkedHashMap<String, String>();
        // 1. Getting path to test.log and converting to link and returning in map<String, String>
        // first is name of family file, second is path of family file.
        // path example:
        // rootDir/results/results_2/QA/64buildRoot/build_12.1.0-b12345/status/host-win7-64-6.2_x64_Oracle/QA/
        // src/com/mileren/blueprint/tieredstorage/scenarios/tests/HaJdbcTest/test.log
        // converted link: (starting from "QA/status")
        // <webserver-url>/build_<build-version>/QA/status/
        // host-win7-64-6.2_x64_Oracle.../QA/src/com/mileren/blueprint/tieredstorage/
        // scenarios/tests/HaJdbcTest/test.log"

        String testLogFile = testResult.getTestUnit().getConfig().getTestDirPath() + "/" + "test.log";
        // Everything from "QA/status" onward matches the layout under the build folder on the web
        // server, so it is appended to the build URL unchanged.
        int qaInx = testLogFile.indexOf("QA/status");
        if (qaInx == -1) {
            final String msg = "Wrong log path: " + testLogFile + " for test: " + testResult.getTestUnit().getClassName();

            getTestSuiteFactory().warning(msg, null);
            // With no web-relative part, the local path is reported as is, and the space-logs
            // folder is not scanned for this test.
            logsMap.put("test.log", testLogFile);
            return logsMap; //test could fail very early in init process, so keep the raw path
        }

        String subStrLogFile = testLogFile.substring(qaInx);
        String webLogFileLink = getWebserverBuildUrl() + "/" + subStrLogFile;


        File spaceLogDir = new File(testResult.getTestUnit().getConfig().getTestDirPath() + "/" + "space-logs");
        // listFiles returns null when the folder is missing or cannot be read, which the null
        // check below handles.
        File[] spaceLogs = spaceLogDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".log");
            }
        });

        // Inserted before the space logs, so the LinkedHashMap keeps test.log first in the report.
        // A space log that is also named test.log would overwrite this link but keep this first
        // position.
        logsMap.put("test.log", webLogFileLink);

        if (spaceLogs != null) {
            for (File spLogFile : spaceLogs) {

                //converting path to unix path, because of comparastion constants in files.
                String logPath = spLogFile.getPath().replace("\\", "/");
                int spInx = logPath.indexOf("QA/status");
                if (spInx == -1) {
                    // That log is left out of the map, and the loop moves on to the next file.
                    getTestSuiteFactory().warning("QA prefix not found in space-logs dir: " + testResult.getTestUnit(), null);
                } else {
                    String subLogPath = logPath.substring(spInx);
                    String webLogPath = getWebserverBuildUrl() + "/" + subLogPath;
                    // Keyed by the bare file name, so two space logs with the same name leave only
                    // the last one.
                    logsMap.put(spLogFile.getName(), webLogPath);
                }
            }
        }

        return logsMap;
    }

    private List<TestLog> convertToTestLogList(Map<String, String> testLogs) {
        // Walks the map in insertion order, so the TestLog list keeps test.log first.
        List<TestLog> list = new ArrayList<TestLog>(testLogs.size());

        for (Map.Entry<String, String> logEntry : testLogs.entrySet()) {
            String logFile = logEntry.getKey();
            String logFileLink = logEntry.getValue();
            TestLog testLog = new TestLog(logFile, logFileLink);
            list.add(testLog);

        }

        return list;
    }

    private String convertExceptionIntoString(ITestUnitResult<ITestUnit> result) {

        /**
         * create a string containing the stack trace of this test exception, without a trailing newline
         * if there is no exception, return a single space
         */
        return result.getException() != null ? trimException(result.getException()) : " ";
    }

    private String trimException(String expStackTrace) {

        if (expStackTrace.endsWith("\n")) {
            // Only one trailing "\n" is removed. For example "at X\n\n" becomes "at X\n", and "at
            // X\r\n" keeps its "\r".
            return expStackTrace.substring(0, expStackTrace.length() - 1);
        }

        return expStackTrace;
    }

    /**
     * creates the revision info (platform, revision and suite type) that is saved in the xml as revisionInfo
     *
     * @return RevisionInfo
     */
    private RevisionInfo createRevisionInfo(ITestUnitResult<ITestUnit> result) {


        RevisionInfo info = new RevisionInfo();

        //os +  java ver + java vendor
        info.setOs(String.valueOf(result.getPlatformCapability().getOS()));
        // The OS and vendor go through String.valueOf, so a null becomes the text "null". The Java
        // version is stored exactly as returned.
        info.setJavaVersion(result.getPlatformCapability().getJavaVersion());
        info.setJavaVendor(String.valueOf(result.getPlatformCapability().getJavaVendor()));

        /**
         * the revision of the xml holds the build number + the git revision
         */
        StringBuilder buildNumber = new StringBuilder();

        String buildVersionFromProperty = getBuildVersion();
        //string buildVersion example: 12.1.0-m1-b32481
        //remove the first "-" in the buildVersion property
        int dashIndex = buildVersionFromProperty.indexOf('-');
        // Worked example: "12.1.0-m1-b32481" has its first dash at index 6, so the result is
        // "12.1.0" + "m1-b32481" = "12.1.0m1-b32481". A version with no dash is kept whole.
        if (dashIndex != -1) {
            buildNumber.append(buildVersionFromProperty.substring(0, dashIndex));
            buildNumber.append(buildVersionFromProperty.substring(dashIndex + 1));
        } else {
            buildNumber.append(buildVersionFromProperty);
        }
        // The git revision is always joined with a dash. This guarantees that the revision holds a
        // dash, which getBuildFromFullRevision and the file filter require.
        info.setRevision(buildNumber.toString() + "-" + getGitRevision());

        // The suite type comes from the suite descriptor's "SuiteType" property and becomes part
        // of the saved revision info.
        info.setType(getSuiteDescriptor().getProperty("SuiteType"));

        return info;
    }


    //retrieving test result of the previous build's test from old file
    public TestsReport prevXml(RevisionInfo baseRevisionInfo) {
        /**
         * go over the xml files of previous builds, ordered from newer to older,
         * and return the first one whose revision info matches
         */

        String[] files = getXmlFilesPrevToRevision(baseRevisionInfo.getRevision());

        // The files arrive sorted by descending build number, so the first match is the closest
        // earlier build.
        for (String file : files) {
            try {
                TestsReport testsReport = fromXml(fromFileName(file));
                RevisionInfo revisionInfo = testsReport.getRevisionInfo();

                if (!baseRevisionInfo.matches(revisionInfo))
                    continue;

                return testsReport;
            } catch (XStreamException xes) {
                // A file XStream cannot parse is logged and skipped, and the search continues with
                // the next older file.
                System.err.println("Failed to parse [" + file + "],\nCaused by: "
                        + TGridHelper.getStackTrace(xes));
            }
        }
        // When no earlier file matches, an empty report is returned instead of null.
        return TestsReport.newEmptyReport();
    }

    public String[] getXmlFilesPrevToRevision(final String fullRevision) {

        File directory = new File(FILE_DIR);

        FilenameFilter fileFilter = new FilenameFilter() {
            public boolean accept(File dir, String fileName) {
                if (!fileName.endsWith(XML_SUFFIX))
                    return false;

                File file = new File(dir, fileName);
                // Zero-length files are rejected here, so they are never handed to XStream.
                if (file.length() == 0)
                    return false;
                // File names without a dash are rejected. Without this check the build lookup
                // would return "" and new BigInteger("") would throw.
                if (!(fileName.indexOf('-') != -1))
                    return false;

                // Both sides use the same extraction, so the numbers compare alike. The base
                // revision's number is recomputed on every file the filter sees.
                BigInteger currentBuild = new BigInteger(getBuildFromFullRevision(fullRevision));
                BigInteger otherBuild = new BigInteger(getBuildFromFullRevision(fromFileName((fileName))));

                // Only strictly smaller builds pass. A file for the same build as the base,
                // including the report just written for it, is excluded.
                return otherBuild.compareTo(currentBuild) < 0;
            }
        };

        // File.list returns null when the folder does not exist or cannot be read.
        String[] list = directory.list(fileFilter);
        if (list == null) {
            // the reports directory does not exist yet
            return new String[0];
        }

        // Sorts by the same build number the filter above compares, in descending order.
        Arrays.sort(list, new Comparator<String>() {
            public int compare(String file1, String file2) {
                BigInteger f1 = new BigInteger(getBuildFromFullRevision(fromFileName(file1)));
                BigInteger f2 = new BigInteger(getBuildFromFullRevision(fromFileName(file2)));
                // Negating the result reverses the natural order, so larger build numbers come
                // first.
                return -1 * f1.compareTo(f2);
            }
        });

        return list;
    }

    private String getBuildFromFullRevision(String fullRevision) {
        // A value without a dash gives "", which callers must keep away from new BigInteger.
        if (!(fullRevision.indexOf('-') != -1))
            return "";
        getTestSourceURL("getBuildFromFullRevision: " + fullRevision + " using matcher");

        // group(1) is the first run of digits in the string. For example, "12.1.0m1-b32481-ab3"
        // yields "12".
        Pattern pattern = Pattern.compile("[^0-9]*([0-9]+).*");
        Matcher matcher = pattern.matcher(fullRevision);
        if (matcher.matches()) {
            getTestSourceURL("matches: " + matcher.group(1));
            return matcher.group(1);
        }
        // This is reached only when the pattern does not match, for example when the string holds
        // no digit. It then returns the text before the first dash.
        return fullRevision.substring(0, fullRevision.indexOf('-'));
    }

    /************************************************************
     * XStream
     ************************************************************/
    private static void aliasXStreamObject(XStream xstream) {
        xstream.alias("TestsReport", TestsReport.class);
        xstream.alias("report", TestReport.class);
        xstream.addImplicitCollection(TestsReport.class, "reports");
        xstream.alias("log", TestLog.class);
        xstream.addImplicitCollection(TestReport.class, "logs");
        xstream.alias("revisionInfo", RevisionInfo.class);
        // The field is written as a hyphenated element name in the XML. Reading an older file back
        // needs the same name.
        xstream.aliasField("java-vendor", RevisionInfo.class, "javaVendor");
        xstream.aliasField("java-version", RevisionInfo.class, "javaVersion");

    }

}
