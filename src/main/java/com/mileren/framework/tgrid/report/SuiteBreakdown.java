/*
 * Collects, for each test class name, how many suite permutations included it, excluded it or
 * commented it out, and renders the result as wiki markup with two charts and per-category tables.
 * Callers report events through includeTest, excludeTest, commentTest and coverTestClass, and each
 * of these creates or reuses one TestInfo in a sorted map keyed by class name. A class that only
 * coverTestClass registers, with no other call for it, stays an orphan. breakdown() must run
 * before toWikiString() or the total getters, because it is the step that sums the per-class
 * counts into the totals those use.
 */
package com.mileren.framework.tgrid.report;

import com.mileren.framework.IAbstractTest;
import com.mileren.framework.change.stats.Statistics;
import com.mileren.framework.change.stats.WikiChartStatistics;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SuiteBreakdown {
    private static final Logger _logger = Logger.getLogger(SuiteBreakdown.class.getName());
    /**
     * Matches dot-separated identifiers that each start with a letter, underscore or dollar sign,
     * so "com.a.MyTest" and "com.a.Outer$Inner" match but "com..a" and "1com.a" do not.
     */
    private static final Pattern pattern = Pattern.compile("^[a-zA-Z_\\$][\\w\\$]*(?:\\.[a-zA-Z_\\$][\\w\\$]*)*$"); //package.class[.innerClass|subClass]

    /**
     * Per-class tally; every counter starts at zero, and the class stays an orphan until one of
     * the include, exclude or comment calls is made for it.
     */
    public static class TestInfo {
        int included;
        int excluded;
        int commented;
        StringBuilder comments;
        boolean orphan = true;

        public void includeTest() {
            included++;
            orphan = false;
        }

        public void excludeTest() {
            excluded++;
            orphan = false;
        }

        /**
         * Comments accumulate space-separated, so comments "QA-1" then "flaky" give "QA-1 flaky"
         * with commented at 2.
         */
        public void commentTest(String comment) {
            if (comments == null) {
                comments = new StringBuilder(comment);
            } else {
                comments.append(" ");
                comments.append(comment);
            }
            commented++;
            orphan = false;
        }

        /**
         * Replaces any comments gathered so far instead of appending, and changes neither the
         * counters nor the orphan flag.
         */
        public void commentException(String exception) {
            this.comments = new StringBuilder(exception);
        }
    }

    private final TreeMap<String, TestInfo> _testInfoMap = new TreeMap<String, TestInfo>();
    private int _totalIncluded;
    private int _totalExcluded;
    private int _totalCommented;
    private int _totalOrphans;

    private final PermutationSuiteFactory _suiteFactory;

    public SuiteBreakdown(PermutationSuiteFactory suiteFactory) {
        this._suiteFactory = suiteFactory;
    }

    public void includeTest(String className) {
        TestInfo tinfo = buildTestInfo(className);
        tinfo.includeTest();
    }

    public void excludeTest(String className) {
        excludeTest(className, null);
    }

    public void excludeTest(String className, String warning) {
        TestInfo tinfo = buildTestInfo(className);
        tinfo.excludeTest();
        // A warning overwrites comments that earlier commentTest calls stored for the same class,
        // so the report shows only the warning.
        if (warning != null)
            tinfo.commentException(warning);
    }

    /**
     * Permutations whose trailing class name fails validation are dropped without any record; the
     * permutation must contain a '#', otherwise the comment extraction's substring call throws.
     */
    public void commentTest(String permutation) {
        //the class name follows the last "#" of a commented permutation
        String className = extractClassNameFromCommentedPermutation(permutation);
        if (className == null)
            return;
        String comment = extractCommentfromPermutation(permutation);
        TestInfo tinfo = buildTestInfo(className);
        tinfo.commentTest(comment);
    }

    public void coverTestClass(String className) {
        Class testClass = null;
        try {
            testClass = _suiteFactory.loadTestClass(className);
        } catch (Throwable e) {
            // At FINE logging every load failure is recorded with the full exception text;
            // otherwise NoClassDefFoundError is dropped, and other failures are recorded with just
            // the exception class name. In both recorded cases the entry remains an orphan unless
            // other calls touch it.
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("SuiteBreakdown failed to load class: " + className);
                TestInfo info = buildTestInfo(className);
                info.commentException(e.toString());
                return;
            }
            if (e instanceof NoClassDefFoundError)
                return;
            TestInfo info = buildTestInfo(className);
            info.commentException(e.getClass().getName());
            return;
        }
        //Framework helper classes are ignored
        if (!IAbstractTest.class.isAssignableFrom(testClass))
            return;
        //Test Abstract classes are ignored
        if (Modifier.isAbstract(testClass.getModifiers()))
            return;

        // An entry created with no counts is what makes a class an orphan in the report until it
        // is included, excluded or commented.
        buildTestInfo(className);
    }

    private TestInfo buildTestInfo(String className) {
        TestInfo tinfo = _testInfoMap.get(className);
        if (tinfo == null) {
            tinfo = new TestInfo();
            _testInfoMap.put(className, tinfo);
        }
        return tinfo;
    }

    private String extractClassNameFromCommentedPermutation(String fullPermutation) {
        // With no '#', lastIndexOf gives -1 and the +1 makes the whole string the candidate; for
        // "#bug # QA-12,flaky # com.a.MyTest arg1" the remainder "com.a.MyTest arg1" is cut at the
        // first space to "com.a.MyTest".
        int lastIndexOfCommentDelimiter = fullPermutation.lastIndexOf('#') + 1;
        String permutation = fullPermutation.substring(lastIndexOfCommentDelimiter).trim();
        int firstIndexOfSpaceDelimiter = permutation.indexOf(' ');
        if (firstIndexOfSpaceDelimiter < 0)
            firstIndexOfSpaceDelimiter = permutation.length();
        String className = permutation.substring(0, firstIndexOfSpaceDelimiter).trim();

        boolean valid = validateClassName(className);

        logValidationDescision(fullPermutation, className, valid);

        if (valid)
            return className;
        else
            return null;
    }

    private static final char DOT = '.';

    private void logValidationDescision(String permutation, String className, boolean valid) {
        // At FINE only rejected names are logged; valid names are logged only when FINEST is
        // enabled.
        if (_logger.isLoggable(Level.FINE) && !valid) {
            _logger.fine("permutation: " + permutation + "\n  className: " + className + "\n  valid? " + valid);
        } else if (_logger.isLoggable(Level.FINEST)) {
            _logger.finest("permutation: " + permutation + "\n  className: " + className + "\n  valid? " + valid);
        }
    }

    public static boolean validateClassName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }

        if (!pattern.matcher(name).matches()) {
            return false;
        }

        // Beyond the pattern, a name must contain at least one dot, so a bare name such as
        // "MyTest" is rejected.
        if (name.charAt(0) == DOT ||
                name.charAt(name.length() - 1) == DOT ||
                name.indexOf(DOT) < 0) {
            return false;
        }

        return true;

    }

    private String extractCommentfromPermutation(String permutation) {
        int firstIndexOfCommentDelimiter = 0;
        int lastIndexOfCommentDelimiter = permutation.lastIndexOf('#');

        // Takes everything before the last '#'; for "#bug # QA-12,flaky # com.a.MyTest" that is
        // "#bug # QA-12,flaky ", whose tokens are "bug" and "QA-12,flaky".
        String comments = permutation.substring(firstIndexOfCommentDelimiter, lastIndexOfCommentDelimiter);
        String comment = "";
        StringTokenizer tokenizer = new StringTokenizer(comments, "#");
        // Only the last non-empty '#'-separated segment survives the loop, so the example yields
        // "QA-12,flaky".
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            comment = token;
        }

        // Commas become spaces so appendComments later splits "QA-12,flaky" into the separate
        // words "QA-12" and "flaky".
        comment = comment.replaceAll(",", " ");

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("permutation: " + permutation + "\n comment: " + comment);
        }

        return comment;
    }

    /**
     * Totals are added to and never reset, so each call adds the map's counts again; included,
     * excluded and commented count permutations, while orphans count classes.
     */
    public void breakdown() {
        for (Map.Entry<String, TestInfo> entry : _testInfoMap.entrySet()) {
            TestInfo testInfo = entry.getValue();
            _totalIncluded += testInfo.included;
            _totalExcluded += testInfo.excluded;
            _totalCommented += testInfo.commented;

            if (testInfo.orphan) {
                _totalOrphans++;
            }
        }
    }

    public String toWikiString() {
        StringBuilder report = new StringBuilder();
        appendSuiteBreakdownChart(report);
        appendSkippedBreakdownChart(report);
        appendTestBreakdown(report);
        return report.toString();
    }

    private void appendSkippedBreakdownChart(StringBuilder report) {
        Statistics skippedStatistics = new Statistics();
        skippedStatistics.put("Orphans", getTotalOrphans());
        skippedStatistics.put("Excluded", getTotalExcluded());
        skippedStatistics.put("Commented", getTotalCommented());
        WikiChartStatistics skippedChart = new WikiChartStatistics(skippedStatistics);
        skippedChart.setTitle("Skipped breakdown");
        skippedChart.showLegend(false);
        report.append(skippedChart.toWikiString());
    }

    private void appendSuiteBreakdownChart(StringBuilder report) {
        Statistics includedVsSkippedStatistics = new Statistics();
        includedVsSkippedStatistics.put("Included", getTotalIncluded());
        includedVsSkippedStatistics.put("Skipped", getTotalSkipped());
        WikiChartStatistics includedVsSkippedChart = new WikiChartStatistics(includedVsSkippedStatistics);
        includedVsSkippedChart.setTitle("Suite breakdown");
        includedVsSkippedChart.showLegend(false);
        report.append(includedVsSkippedChart.toWikiString());
    }

    private void appendTestBreakdown(StringBuilder report) {
        List<String> orphans = new ArrayList<String>();
        // Excluded and commented use HashMaps, so their table rows are not in the sorted order of
        // the orphan list.
        Map<String, String> excluded = new HashMap<String, String>();
        Map<String, String> commented = new HashMap<String, String>();
        List<String> included = new ArrayList<String>();

        for (Map.Entry<String, TestInfo> entry : _testInfoMap.entrySet()) {
            String testName = entry.getKey();
            TestInfo testInfo = entry.getValue();

            if (testInfo.orphan) {
                orphans.add(testName);
            }
            if (testInfo.excluded > 0) {
                // Excluded and commented rows read the same shared comments builder, so a class in
                // both tables shows identical text in each.
                String reason = testInfo.comments != null ? testInfo.comments.toString() : "";
                excluded.put(testName, reason);
            }
            if (testInfo.commented > 0) {
                String comments = testInfo.comments != null ? testInfo.comments.toString() : "";
                commented.put(testName, comments);
            }
            if (testInfo.included > 0) {
                included.add(testName);
            }
        }
        report.append("{deck:id=suiteBreakdown}\n");
        appendOrphansTests(report, orphans);
        appendExcludedTests(report, excluded);
        appendCommentedTests(report, commented);
        report.append("{deck}\n");
    }

    private void appendOrphansTests(StringBuilder report, List<String> orphans) {
        if (!orphans.isEmpty()) {
            report.append("{card:label=Orphans}\n");
            report.append("h2. Orphans:\n");
            report.append("h6.").append(orphans.size()).append(" tests\n");

            for (String testName : orphans) {
                report.append("|").append(testName).append("|\n");
            }
            report.append("{card}\n");
        }
    }

    private void appendExcludedTests(StringBuilder report, Map<String, String> excluded) {
        if (!excluded.isEmpty()) {
            report.append("{card:label=Excluded}\n");
            report.append("h2. Excluded:\n");
            // The heading pairs the number of distinct classes with the global permutation total
            // from breakdown(), e.g. "h6.3 tests, 7 permutations".
            report.append("h6.").append(excluded.size()).append(" tests, ").append(getTotalExcluded()).append(" permutations\n");

            for (Map.Entry<String, String> entry : excluded.entrySet()) {
                String testName = entry.getKey();
                String reason = entry.getValue();
                TestInfo info = _testInfoMap.get(testName);
                // Font size grows one percent per excluding permutation, so a class excluded 5
                // times renders at 105%.
                int fontSizePrecentage = 100 + info.excluded;
                report.append("|").append("{span:style=font-size:" + fontSizePrecentage + "%;font-face:serif;}").append(testName).append("{span}").append(" (").append(info.excluded).append(")").append("|");
                appendComments(report, new StringBuilder(reason), null, "&nbsp;|\n");
            }
            report.append("{card}\n");
        }
    }

    private void appendCommentedTests(StringBuilder report, Map<String, String> commented) {
        if (!commented.isEmpty()) {
            report.append("{card:label=Commented}\n");
            report.append("h2. Commented:\n");
            report.append("h6.").append(commented.size()).append(" tests, ").append(getTotalCommented()).append(" permutations\n");
            for (Map.Entry<String, String> entry : commented.entrySet()) {
                String testName = entry.getKey();
                String comments = entry.getValue();
                TestInfo info = _testInfoMap.get(testName);
                // Same scaling as the excluded table: a class commented 12 times renders at 112%.
                int fontSizePrecentage = 100 + info.commented;
                report.append("|").append("{span:style=font-size:" + fontSizePrecentage + "%;font-face:serif;}").append(testName).append("{span}").append(" (").append(info.commented).append(")").append("|");
                appendComments(report, new StringBuilder(comments), null, "&nbsp;|\n");
            }
            report.append("{card}\n");
        }
    }

    /**
     * Splits the comment text on whitespace, skips words already emitted, and writes words with
     * one of four issue-key prefixes as link markup and all other words in italics; "QA-12 flaky
     * flaky" becomes a QA-12 link followed by "_flaky_ ".
     */
    private void appendComments(StringBuilder sb, StringBuilder comments, String pattern, String tableTag) {
        if (comments != null) {
            LinkedList<String> parsedComments = new LinkedList<String>();
            String allComments = comments.toString();
            StringTokenizer tokenizer = new StringTokenizer(allComments);
            while (tokenizer.hasMoreTokens()) {
                String comment = tokenizer.nextToken();
                // Duplicate detection scans the list linearly, and only the first occurrence of
                // each word is kept.
                if (parsedComments.contains(comment)) {
                    continue;
                }
                parsedComments.add(comment);
                if (comment.startsWith("CORE-") || comment.startsWith("QA-") || comment.startsWith("GS-") || comment.startsWith("TGRIS-")) {
                    sb.append("[");
                    sb.append(comment);
                    sb.append("|http://issues.example:8080/browse/");
                    sb.append(comment);
                    sb.append("] ");
                } else {
                    sb.append("_");
                    sb.append(comment);
                    sb.append("_ ");
                }
            }
            if (parsedComments.size() == 1) {
                String jiraIssue = parsedComments.getFirst();
                if (pattern != null && jiraIssue.startsWith("GS-")) {
                    jiraIssue = String.format(pattern, jiraIssue);
                    sb.append(jiraIssue);
                }
            }
        }
        // The closing cell and row tag is written even when comments is null, so each table row is
        // always terminated.
        sb.append(tableTag);
    }

    public int getTotalIncluded() {
        return _totalIncluded;
    }

    public int getTotalExcluded() {
        return _totalExcluded;
    }

    public int getTotalCommented() {
        return _totalCommented;
    }

    public int getTotalOrphans() {
        return _totalOrphans;
    }

    public int getTotal() {
        // Adds permutation counts to a count of orphan classes, so the sum mixes the two units.
        return _totalIncluded + _totalExcluded + _totalCommented + _totalOrphans;
    }

    public int getTotalSkipped() {
        // Skipped is everything except included, and it is the second slice of the suite breakdown
        // chart.
        return _totalExcluded + _totalCommented + _totalOrphans;
    }


}
