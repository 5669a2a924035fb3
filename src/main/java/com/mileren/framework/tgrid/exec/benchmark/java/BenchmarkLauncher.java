/*
 * Runs a benchmark unit in process through BenchmarkTest and reports its figures as a
 * BenchmarkResult. launch creates a fresh result, and runBenchmark turns the unit's
 * BenchmarkConfig into command-line options after the space finder URL. convertToBenchmarkResult
 * then copies the aggregated figures, or BenchmarkTest's exception, into that result. A throwable
 * is recorded on the result rather than propagated, and the result is printed before being
 * returned.
 */
package com.mileren.framework.tgrid.exec.benchmark.java;

import com.mileren.framework.tgrid.exec.PermutationLauncher;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkConfig;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkResult;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.framework.tgrid.util.Parameters;
import com.mileren.framework.tgrid.util.SpaceUtils;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.tools.TGridHelper;
import com.j_spaces.core.client.SpaceURL;
import com.j_spaces.core.client.SpaceURLParser;
import com.j_spaces.examples.benchmark.BenchmarkTest;
import com.j_spaces.examples.benchmark.BenchmarkTestResult;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BenchmarkLauncher extends PermutationLauncher  {
    /**
     * Shared by launch, convertToBenchmarkResult and printTestResult. Each launch call replaces it
     * with a new result.
     */
    BenchmarkResult<BenchmarkUnit> _benchmarkResult;

    public ITestUnitResult launch() {
        BenchmarkUnit benchUnit  = (BenchmarkUnit)getTestUnit();
        _benchmarkResult = new BenchmarkResult<BenchmarkUnit>(benchUnit);

        try {
            BenchmarkTestResult bencTestResult = runBenchmark(benchUnit);
            convertToBenchmarkResult(benchUnit, bencTestResult);

        }
        catch (Throwable th) {
            TGridHelper.stripStackTrace(th, BenchmarkLauncher.class.getName(), "launch");
            _benchmarkResult.setException(th);
        }
        printTestResult();
        return _benchmarkResult;
    }

    /**
     * The finder URL is the lookup URL of the test instance's space when there is one, otherwise
     * the permutation's space URL parsed directly. It is the first argument, ahead of every
     * option.
     */
    private BenchmarkTestResult runBenchmark(BenchmarkUnit benchUnit) throws MalformedURLException {
        //1.prepare options for caller - from benchmarkConfig
        SpaceURL finderUrl = null;
        if (getTestInstance().getSpace() != null) {
            finderUrl = SpaceUtils.getJiniLookupURL( getTestInstance().getSpace() );
        }
        else {
            finderUrl = SpaceURLParser.parseURL( benchUnit.getPermutation().getSpaceUrl() );
        }

        List<String> benchmarkOptions = convertCfgToOptions(benchUnit.getBenchmarkConfig());

        //prepare options - add finder URL
        List<String> benchmarkArgs = new LinkedList<String>();
        benchmarkArgs.add(finderUrl.toString());
        benchmarkArgs.addAll(benchmarkOptions);
        BenchmarkTest benchTest = new BenchmarkTest(benchmarkArgs.toArray( new String[benchmarkArgs.size()] ));
        return benchTest.getBenchmarkTestResult();
    }

    /**
     * Each parameter becomes its key followed by its value, so keys and values must be Strings or
     * the casts throw ClassCastException. Known keys are then rewritten by position, which relies
     * on each value sitting right after its key.
     */
    private List<String> convertCfgToOptions(BenchmarkConfig benchCfg) {
        List<String> benchmarkOptions = new LinkedList<String>();

        Parameters params = benchCfg.getParameters();


        // copy benchmark arguments
        Iterator<Map.Entry<Object, Object>> itr = params.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Object, Object> entry = itr.next();
            benchmarkOptions.add( (String)entry.getKey());
            benchmarkOptions.add( (String)entry.getValue());
        }

        int pos = -1;

        // adjust warmups
        Integer warmups = benchCfg.getWarmups();
        pos = benchmarkOptions.indexOf("warmups");
        if (pos != -1) {
            // Removing at the same index twice drops the key and then the value that shifted into
            // its place.
            benchmarkOptions.remove(pos);
            benchmarkOptions.remove(pos);
        }

        // adjust repeats
        Integer repeats = benchCfg.getRepeats() + warmups;    //add the number of warmups to repeats
        pos = benchmarkOptions.indexOf("repeats");
        if (pos != -1) {
            benchmarkOptions.set(pos, "-stress");
            benchmarkOptions.set(pos + 1, repeats.toString());
        }
        else {
            benchmarkOptions.add("-stress");                    //stress is a synonym for repeats
            benchmarkOptions.add(repeats.toString());
        }

        // adjust threads
        Integer threads = benchCfg.getThreads();
        pos = benchmarkOptions.indexOf("threads");
        // An existing threads entry keeps the user's value and only its key is renamed. The config
        // value is used only when the key is absent, and the executions and payload blocks follow
        // the same rule.
        if (pos != -1) {
            benchmarkOptions.set(pos, "-tr");
        }
        else {
            benchmarkOptions.add("-tr");
            benchmarkOptions.add(threads.toString());
        }

        // adjust executions
        Integer executions = benchCfg.getExecutions();
        pos = benchmarkOptions.indexOf("executions");
        if (pos != -1) {
            benchmarkOptions.set(pos, "-i");
        }
        else {
            benchmarkOptions.add("-i");
            benchmarkOptions.add(executions.toString());
        }

        // adjust payload
        Integer payload = benchCfg.getPayLoad();
        pos = benchmarkOptions.indexOf("payload");
        if (pos != -1) {
            benchmarkOptions.set(pos, "-s");
        }
        else {
            benchmarkOptions.add("-s");
            benchmarkOptions.add(payload.toString());
        }

        // adjust chunks number
        Integer chunks = executions / benchCfg.getChunks();
        pos = benchmarkOptions.indexOf("chunks");
        if (pos != -1) {
            benchmarkOptions.set(pos, "-m");    //change to -m and set value
            benchmarkOptions.set(pos + 1, chunks.toString());
        }

        // adjust transaction type
        BenchmarkConfig.TxnType txnType = benchCfg.getTransactionType();
        pos = benchmarkOptions.indexOf("txn-type");
        // -tx takes no value, so the parameter's value is removed. Without the parameter, -tx is
        // added for any type other than NONE.
        if (pos != -1) {
            benchmarkOptions.set(pos, "-tx");
            benchmarkOptions.remove(pos + 1);
        }
        else if (!txnType.equals(BenchmarkConfig.TxnType.NONE)) {
            benchmarkOptions.add("-tx");
            //-tx does not get any value
        }

        return benchmarkOptions;


    }


    /**
     * An exception returns early, leaving the result without figures. Otherwise figures come from
     * aggregateByLast, and the average duration is truncated, so 1234.9 becomes 1234.
     */
    private void convertToBenchmarkResult( BenchmarkUnit benchUnit, BenchmarkTestResult benchTestResult) {

        if (benchTestResult.getException() != null) {
            _benchmarkResult.setException( benchTestResult.getException() );
            return;
        }

        BenchmarkTestResult.Result aggregatedResult = benchTestResult.aggregateByLast();
        _benchmarkResult.setPassed();
        _benchmarkResult.setOperationDescription(aggregatedResult.getKey());
        _benchmarkResult.setDuration( (long)aggregatedResult.getAvgDuration());
        _benchmarkResult.setAvgThroughput( aggregatedResult.getAvgThroughput());
        _benchmarkResult.setTotalThroughput( aggregatedResult.getTotalThroughput());
    }


    /**
     * Prints a --- separator, the result's string form, and then the exception or an empty string.
     */
    private void printTestResult() {

        String exception = (_benchmarkResult.getException() != null ? _benchmarkResult.getException() : "");

        StringBuilder out = new StringBuilder();
        out.append("\n");
        out.append("---\n");
        out.append(_benchmarkResult).append("\n");
        out.append(exception);
        System.out.println(out.toString());
    }
}
