/* Stand-in for the space (data grid) host (not served): the timings of one run of the example benchmark. */
package com.j_spaces.examples.benchmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a benchmark run, one per operation and repeat in the order they ran, or the
 * exception that stopped the run.
 */
public class BenchmarkTestResult
{
    /**
     * The timing of one operation (e.g. "write") over all benchmark threads: the threads' average
     * duration in milliseconds, their average throughput and the throughput of all threads
     * together, in operations per second.
     */
    public static class Result
    {
        private final String key;
        private final double avgDuration;
        private final double avgThroughput;
        private final double totalThroughput;

        public Result(String key, double avgDuration, double avgThroughput, double totalThroughput)
        {
            this.key = key;
            this.avgDuration = avgDuration;
            this.avgThroughput = avgThroughput;
            this.totalThroughput = totalThroughput;
        }

        public String getKey()
        {
            return key;
        }

        public double getAvgDuration()
        {
            return avgDuration;
        }

        public double getAvgThroughput()
        {
            return avgThroughput;
        }

        public double getTotalThroughput()
        {
            return totalThroughput;
        }

        @Override
        public String toString()
        {
            return key + ": avg duration " + avgDuration + " ms, avg throughput " + avgThroughput
                    + " ops/sec, total throughput " + totalThroughput + " ops/sec";
        }
    }

    private final List<Result> results = new ArrayList<Result>();
    private Throwable exception;

    void add(Result result)
    {
        results.add(result);
    }

    void setException(Throwable exception)
    {
        this.exception = exception;
    }

    /**
     * The exception that stopped the run, or null.
     */
    public Throwable getException()
    {
        return exception;
    }

    /**
     * Folds the results that have the key of the last result (the operation run last) into one,
     * averaging each figure over its repeats. Null when there are no results.
     */
    public Result aggregateByLast()
    {
        if (results.isEmpty())
        {
            return null;
        }
        String key = results.get(results.size() - 1).getKey();
        double duration = 0;
        double avgThroughput = 0;
        double totalThroughput = 0;
        int count = 0;
        for (Result result : results)
        {
            if (result.getKey().equals(key))
            {
                duration += result.getAvgDuration();
                avgThroughput += result.getAvgThroughput();
                totalThroughput += result.getTotalThroughput();
                count++;
            }
        }
        return new Result(key, duration / count, avgThroughput / count, totalThroughput / count);
    }
}
