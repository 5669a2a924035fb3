/*
 * Builds a wiki-markup regression table that compares the current build's benchmark throughput
 * with baseline builds. toWikiMarkup first gathers the successful benchmark results into a
 * descriptor keyed by permutation. It then serializes the raw result list into the current build's
 * report directory. Next it loads the lists that earlier builds saved in sibling build directories
 * and uses them as baselines. The baseline names come from a configured comma-separated property
 * plus the previous build number, and compare renders one row per current permutation with one
 * percentage column per baseline whose file was found.
 */
package com.mileren.framework.tgrid.report;

import com.mileren.framework.tgrid.exec.benchmark.BenchmarkConfig;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkResult;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class BenchmarkReporterHelper
{
    /**
     * a list of checkpoint build numbers to compare benchmark with
     * <b>property-key:</b> {@value #CHECKPOINT_BASE_LINE_BUILDS_PROP}
     * <br><b>property-value:</b> coma separated list of build numbers
     * e.g. : build-420-11,build-420-22
     *
     */
    final static String CHECKPOINT_BASE_LINE_BUILDS_PROP = "checkpoint-baseline-builds";
    /**
     * Appended to the report directory when saving the current results and also to each baseline's
     * QA/report folder when loading, so saving and loading depend on this one name.
     */
    final static String BENCHMARK_RESULT_FILE = "/benchmark.result";


    private final WikiReporter _wikiReporter;

    protected BenchmarkReporterHelper(WikiReporter wikiReporter)
    {
        _wikiReporter = wikiReporter;
    }

    public String toWikiMarkup(List<ITestUnitResult> res)
    {


        // Results that are not BenchmarkResult instances, or that carry an exception, are dropped
        // here; if nothing remains, no file is written and null is returned.
        BenchmarkDescriptor currentBuild = new BenchmarkDescriptor(res);
        if (currentBuild.isEmpty()) {
            return null;
        }

        // write results to local
        toFile(_wikiReporter.getBuildReportDir() + BENCHMARK_RESULT_FILE, res);

        // A baseline whose result file is missing or unreadable is skipped, so this list may be
        // empty, in which case compare renders only the current build's columns.
        List<BenchmarkDescriptor> compareBuilds = getCompareBuilds();

        String wikiMarkup = compare(currentBuild, compareBuilds.toArray(new BenchmarkDescriptor[0]));
        // An empty string is turned into null, so callers get the same value as when there are no
        // benchmark results at all.
        return (wikiMarkup != null && wikiMarkup.length() != 0) ? wikiMarkup : null;
    }

    private List<BenchmarkDescriptor> getCompareBuilds()
    {
        List<String> baselines = getBaselineBuilds();
        ArrayList<BenchmarkDescriptor> listCPBuilds = new ArrayList<BenchmarkDescriptor>();
        for (String buildName : baselines) {
            //load baseline benchmark results
            BenchmarkDescriptor benchDesc = getBuildResults(buildName.trim());
            if (benchDesc != null) {
                listCPBuilds.add(benchDesc);
            }
        }

        return listCPBuilds;
    }

    private List<String> getBaselineBuilds()
    {
        // Example: property "build-420-11" and current build "build-420-14" give the string
        // "build-420-11,build-420-419" style input below; with no property the default empty
        // string leaves a leading comma before the previous build.
        String baselines = _wikiReporter.getProperties().getProperty(CHECKPOINT_BASE_LINE_BUILDS_PROP, "").trim();

        // The computed previous build is always appended, so it becomes the last baseline column
        // whenever its result file exists.
        baselines += "," + getPreviousBuild();

        // The combined string is split using the delimiter string ", ", and each resulting name is
        // trimmed again before lookup in getCompareBuilds.
        return TGridHelper.tokenize(baselines, ", ", false);
    }

    /**
     * compare current build benchmark results to a previous build results, and creates a wikiSyntax page for the
     * results
     *
     *
     * @param currRes Current benchmark results
     * @param prevRes Previous benchmark results
     *
     * @return wiki compare page
     */
    private String compare(BenchmarkDescriptor currRes, BenchmarkDescriptor... prevRes)
    {
        if (currRes == null) {
            return "Compare can't be executed without current benchmark results.";
        }


        // Diffs and throughput are formatted with the default locale's separators and at most two
        // fraction digits.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(2);
        StringBuilder compareTable = new StringBuilder();

        compareTable.append("h1. Benchmark Regression for build: *" + _wikiReporter.getBuildVersion() + "*\n");

        compareTable.append("{table-plus:sortIcon=true}\n");

        compareTable.append("|| ");

        // The lower-cased column names double as keys into each benchmark's config parameters, so
        // the header text and the lookup keys come from this single string.
        List<String> columns = new LinkedList<String>();
        //extract the common columns for writing the benchmark
        final String BENCHMARK_COLUMNS = "Mode, Payload, Threads, Operation, Object-type, Txn-type";
        StringTokenizer columnTokenizer = new StringTokenizer(BENCHMARK_COLUMNS, ",");
        while (columnTokenizer.hasMoreTokens()) {
            String column = columnTokenizer.nextToken().trim();
            columns.add(column.toLowerCase());
            compareTable.append(column);
            compareTable.append(" || ");
        }
        //write the previous results header
        for (BenchmarkDescriptor prRes : prevRes) {
            // A baseline column's title is the Build-Version suite property of whichever result
            // the map iterator yields first, or "unknown" when that property is absent.
            BenchmarkResult<BenchmarkUnit> prevBenchRes = prRes.values().iterator().next();
            String buildVer = prevBenchRes.getTestUnit().getConfig().getSuiteDescriptor().getProperty("Build-Version", "unknown");
            compareTable.append("vs. " + buildVer + " || ");

        }
        //write the Current Build validation column
        compareTable.append("Current TP (msg/sec) || ");
        //write the Permutation column
        compareTable.append("Permutation ||");

        //for each benchmark
        for (BenchmarkResult<BenchmarkUnit> currBenchResult : currRes.values()) {

            compareTable.append("\n| ");
            // Each current permutation becomes one row, and cells are emitted in the same order as
            // the header columns.
            BenchmarkConfig benchCfg = currBenchResult.getTestUnit().getBenchmarkConfig();

            //go through all columns and write the corresponding property
            for (String column : columns) {
                //get benchmark property by the column name (property names should be the same as the columns)
                String colValue = (String) benchCfg.getParameters().get(column);
                // A config parameter named exactly like the column wins; only when it is absent
                // does the column-specific fallback below apply.
                if (colValue != null) {
                    compareTable.append(colValue + " | ");
                } else {
                    if (column.equalsIgnoreCase("Mode")) {
                        compareTable.append(currBenchResult.getTestUnit().getPermutation().getCommunicationMode() + " | ");
                    } else if (column.equalsIgnoreCase("Operation")) {
                        compareTable.append(currBenchResult.getOperationDescription() + " | ");
                    } else if (column.equalsIgnoreCase("Object-type")) {
                        // Object type is looked up under "-objecttype" first, then under
                        // "objectClass" shortened by stripSimpleName; if both are absent the cell
                        // shows the text "null".
                        String value = (String) benchCfg.getParameters().get("-objecttype");
                        if (value == null) {
                            value = (String) benchCfg.getParameters().get("objectClass");
                            if (value != null) {
                                value = TGridHelper.stripSimpleName(value);
                            }

                        }
                        compareTable.append(value + " | ");
                    } else if (column.equalsIgnoreCase("Txn-type")) {
                        // The first key present decides the cell: "-tx" gives Local, "-dtx" gives
                        // Jini, otherwise the txType value is shown, and None when none of the
                        // three exists.
                        if (benchCfg.getParameters().containsKey("-tx"))
                            compareTable.append("Local | ");
                        else if (benchCfg.getParameters().containsKey("-dtx"))
                            compareTable.append("Jini | ");
                        else if (benchCfg.getParameters().containsKey("txType"))
                            compareTable.append(benchCfg.getParameters().getProperty("txType") + " | ");
                        else
                            compareTable.append("None | ");
                    } else {
                        // Payload and Threads have no fallback, so they show a dash when missing
                        // from the parameters.
                        compareTable.append("- | ");
                    }
                }
            }

            //compare the results to the base line

            for (BenchmarkDescriptor prRes : prevRes) {
                // Rows are matched across builds by the permutation string; a permutation that is
                // absent from a baseline, or that failed there, gets a dash.
                BenchmarkResult<BenchmarkUnit> prevBenchRes = prRes.get(currBenchResult.getPermutation());
                //handle the case where the build does not contain the benchmark
                if (prevBenchRes == null) {
                    compareTable.append("- | ");
                } else {

                    //compare the current result to the previous result
                    double currTP = currBenchResult.getTotalThroughput();
                    double prevTP = prevBenchRes.getTotalThroughput();

                    // This is the relative change in percent. Example: current 1030 against
                    // baseline 1000 gives 3, which stays plain, while current 900 gives -10 and is
                    // shown red.
                    double diff = (currTP - prevTP) / prevTP * 100;

                    String formatDiff = numberFormat.format(diff);
                    final int thresholdMargin = 3;//define a 3 percent margin threshold
                    String diffPercentage = formatDiff + "%";
                    // Only a change strictly above 3 percent in either direction gets highlighted.
                    if (java.lang.Math.abs(diff) > thresholdMargin) {
                        if (diff > 0) {
                            diffPercentage = "{highlight:green}" + diffPercentage + "{highlight}";
                        } else {
                            diffPercentage = "{highlight:red}" + diffPercentage + "{highlight}";
                        }
                    }
                    compareTable.append(diffPercentage + " | ");
                }
            }

            //write the Current Build validation column
            compareTable.append(numberFormat.format(currBenchResult.getTotalThroughput()) + " | ");

            //write the Permutation name for info
            compareTable.append(currBenchResult.getPermutation() + " | ");
        }

        compareTable.append("{table-plus}");

        compareTable.append("\n");



        return compareTable.toString();
    }

    /**
     * Checkpoint specific
     *
     * @return current build number minus one
     */
    protected String getPreviousBuild()
    {
        //this is a ckeckpoint specific method
        //get the current build number
        String buildNum = this._wikiReporter.getBuildVersion();
        //check if the format is build-420-14
        if (buildNum.indexOf("-") != -1) {
            // Only the second hyphen-separated piece is decremented: "build-420-14" splits into
            // build, 420 and 14, giving "build-419". A non-numeric second piece throws
            // NumberFormatException, which escapes toWikiMarkup.
            String[] splitBuild = buildNum.split("-");

            int prevBuild = Integer.parseInt(splitBuild[1]) - 1;

            //build the previous build number
            return splitBuild[0] + "-" + prevBuild;
        }
        // A plain numeric version such as "15" gives "14".
        return (Integer.parseInt(buildNum) - 1) + "";
    }

    private BenchmarkDescriptor getBuildResults(String buildNumber)
    {

        // Baselines are looked up in the parent of the base build directory. Example: build number
        // "build-419" resolves to "<parent>/build_build-419/QA/report/benchmark.result".
        String buildRepository = new File(_wikiReporter.getBaseBuildDir()).getParent();

        //now check whether the previous build has a benchmark record
        File prevResultFile = new File(buildRepository + "/build_" + buildNumber + "/QA/report" + BENCHMARK_RESULT_FILE);
        //if benchmark exists
        if (prevResultFile.exists()) {
            // A read failure has already been logged by toResult, and the resulting null makes
            // this build skipped.
            List<ITestUnitResult> prevBuildResult = toResult(prevResultFile.getPath());
            if (prevBuildResult != null) {
                //create baseline descriptor
                return new BenchmarkDescriptor(prevBuildResult);
            }
        }
        return null;
    }

    private void toFile(String fileName, List<ITestUnitResult> res)
    {

        FileOutputStream fos = null;
        try {
            // The whole list is written with Java serialization; any failure is only logged as a
            // warning, so report generation goes on without a saved file.
            fos = new FileOutputStream(fileName);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            //write results list
            oos.writeObject(res);
            oos.flush();
            // Closing the object stream also closes fos; the finally block still closes fos itself
            // for the case where the object stream was never created.
            oos.close();

        } catch (Exception ex) {
            //failed to write results
            _wikiReporter.getTestSuiteFactory().warning("Failed to write results to file: " + fileName, ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                //don't count
            }
        }
    }

    private List<ITestUnitResult> toResult(String resultFile)
    {

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(resultFile);
            ois = new ObjectInputStream(fis);
            // Reads back exactly the list object that toFile wrote, with an unchecked cast to the
            // result list type.
            return (List<ITestUnitResult>) ois.readObject();
        } catch (Exception ex) {
            //failed to read results
            _wikiReporter.getTestSuiteFactory().warning("Failed to read results from file: " + resultFile, ex);
        } finally {
            try {
                // Closing ois also closes fis, so fis is closed directly only when creating the
                // object stream failed.
                if (ois != null) {
                    ois.close();
                } else if (fis != null) {
                    fis.close();
                }

            } catch (Exception ex) {
                //don't count
            }
        }

        return null;
    }

    /**
     * Maps each permutation string to its benchmark result; if two results share a permutation,
     * the later one in the list overwrites the earlier.
     */
    protected static class BenchmarkDescriptor extends HashMap<String, BenchmarkResult>
    {

        private static final long serialVersionUID = 3692542338427847963L;

        protected BenchmarkDescriptor(List<ITestUnitResult> listRes)
        {
            for (ITestUnitResult result : listRes) {
                if (result instanceof BenchmarkResult) {
                    BenchmarkResult benchRes = (BenchmarkResult) result;
                    // Failed benchmarks get no row in the current build and show as dashes when
                    // the failure is in a baseline.
                    if (benchRes.getException() != null) {
                        continue;
                    }
                    String permutation = benchRes.getPermutation();
                    //apply result
                    put(permutation, benchRes);
                }
            }

        }
    }


}
