/* Stand-in for the space (data grid) host (not served): the example benchmark, timing write/read/take against a space. */
package com.j_spaces.examples.benchmark;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceFinder;
import com.sun.jini.mahalo.LocalTxnManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;

/**
 * Times space operations. Arguments: the space URL first, then options:
 * <pre>
 *  -tr N       threads (default 1)
 *  -i N        operations of each thread per repeat (default 100)
 *  -s N        payload of each entry in bytes (default 100)
 *  -stress N   repeats (default 1)
 *  -m N        operations per transaction (default 1)
 *  -tx         run the operations under transactions of an in-JVM transaction manager
 *  -write, -read, -take   the operations to time, in this order (default all three)
 * </pre>
 * Other options are skipped, with their value when one follows. Each repeat starts on a clean
 * space; entries that read or take need are written first, untimed, when write is not timed.
 */
public class BenchmarkTest
{
    private static final String WRITE = "write";
    private static final String READ = "read";
    private static final String TAKE = "take";

    private final String spaceUrl;
    private int threads = 1;
    private int iterations = 100;
    private int payload = 100;
    private int repeats = 1;
    private int operationsPerTransaction = 1;
    private boolean transactional = false;
    private final List<String> operations = new ArrayList<String>();

    public BenchmarkTest(String[] args)
    {
        spaceUrl = args[0];
        int i = 1;
        while (i < args.length)
        {
            String option = args[i++];
            if (option.equals("-tr"))
            {
                threads = Integer.parseInt(args[i++]);
            }
            else if (option.equals("-i"))
            {
                iterations = Integer.parseInt(args[i++]);
            }
            else if (option.equals("-s"))
            {
                payload = Integer.parseInt(args[i++]);
            }
            else if (option.equals("-stress"))
            {
                repeats = Integer.parseInt(args[i++]);
            }
            else if (option.equals("-m"))
            {
                operationsPerTransaction = Integer.parseInt(args[i++]);
            }
            else if (option.equals("-tx"))
            {
                transactional = true;
            }
            else if (option.equals("-" + WRITE) || option.equals("-" + READ) || option.equals("-" + TAKE))
            {
                operations.add(option.substring(1));
            }
            else if (option.startsWith("-") && i < args.length && !args[i].startsWith("-"))
            {
                i++;
            }
        }
        if (operations.isEmpty())
        {
            operations.add(WRITE);
            operations.add(READ);
            operations.add(TAKE);
        }
    }

    /**
     * Runs the benchmark and returns its timings, or the exception that stopped it.
     */
    public BenchmarkTestResult getBenchmarkTestResult()
    {
        BenchmarkTestResult result = new BenchmarkTestResult();
        try
        {
            IJSpace space = (IJSpace) SpaceFinder.find(spaceUrl);
            TransactionManager transactionManager = transactional ? new LocalTxnManager() : null;
            for (int repeat = 1; repeat <= repeats; repeat++)
            {
                space.clean();
                if (!operations.contains(WRITE))
                {
                    runOperation(space, WRITE, null);
                }
                for (String operation : operations)
                {
                    BenchmarkTestResult.Result operationResult = runOperation(space, operation, transactionManager);
                    result.add(operationResult);
                    System.out.println("repeat " + repeat + "/" + repeats + ", " + threads + " thread(s) x "
                            + iterations + " operation(s): " + operationResult);
                }
            }
        }
        catch (Throwable t)
        {
            result.setException(t);
        }
        return result;
    }

    /**
     * Runs the operation on all threads at once and times it.
     */
    private BenchmarkTestResult.Result runOperation(IJSpace space, String operation,
                                                    TransactionManager transactionManager) throws Throwable
    {
        CountDownLatch start = new CountDownLatch(1);
        Worker[] workers = new Worker[threads];
        for (int t = 0; t < threads; t++)
        {
            workers[t] = new Worker(space, operation, transactionManager, t, start);
            workers[t].start();
        }
        long startTime = System.nanoTime();
        start.countDown();
        for (Worker worker : workers)
        {
            worker.join();
        }
        double wallMillis = (System.nanoTime() - startTime) / 1000000.0;

        double durationSum = 0;
        double throughputSum = 0;
        for (Worker worker : workers)
        {
            if (worker.failure != null)
            {
                throw worker.failure;
            }
            double millis = worker.durationNanos / 1000000.0;
            durationSum += millis;
            throughputSum += iterations * 1000.0 / millis;
        }
        double totalThroughput = (double) threads * iterations * 1000.0 / wallMillis;
        return new BenchmarkTestResult.Result(operation, durationSum / threads, throughputSum / threads, totalThroughput);
    }

    /**
     * One benchmark thread: its entries have ids from threadIndex * iterations on.
     */
    private class Worker extends Thread
    {
        private final IJSpace space;
        private final String operation;
        private final TransactionManager transactionManager;
        private final int firstId;
        private final CountDownLatch start;
        private final byte[] payloadBytes = new byte[payload];
        long durationNanos;
        Throwable failure;

        Worker(IJSpace space, String operation, TransactionManager transactionManager, int threadIndex,
               CountDownLatch start)
        {
            super("benchmark-" + operation + "-" + threadIndex);
            this.space = space;
            this.operation = operation;
            this.transactionManager = transactionManager;
            this.firstId = threadIndex * iterations;
            this.start = start;
        }

        @Override
        public void run()
        {
            try
            {
                start.await();
                long startTime = System.nanoTime();
                int done = 0;
                while (done < iterations)
                {
                    int batchEnd = Math.min(done + operationsPerTransaction, iterations);
                    Transaction txn = null;
                    if (transactionManager != null)
                    {
                        txn = TransactionFactory.create(transactionManager, Lease.FOREVER).transaction;
                    }
                    for (; done < batchEnd; done++)
                    {
                        perform(firstId + done, txn);
                    }
                    if (txn != null)
                    {
                        txn.commit();
                    }
                }
                durationNanos = System.nanoTime() - startTime;
            }
            catch (Throwable t)
            {
                failure = t;
            }
        }

        private void perform(int id, Transaction txn) throws Exception
        {
            if (operation.equals(WRITE))
            {
                space.write(new BenchmarkEntry(id, payloadBytes), txn, Lease.FOREVER);
                return;
            }
            Object found;
            if (operation.equals(READ))
            {
                found = space.read(new BenchmarkEntry(id, null), txn, 0);
            }
            else
            {
                found = space.take(new BenchmarkEntry(id, null), txn, 0);
            }
            if (found == null)
            {
                throw new IllegalStateException(operation + " found no entry with id " + id);
            }
        }
    }

    /**
     * The entry the benchmark writes; a template with only the id set matches one entry.
     */
    public static class BenchmarkEntry implements Entry
    {
        private static final long serialVersionUID = 1L;

        public Integer id;
        public byte[] payload;

        public BenchmarkEntry()
        {
        }

        public BenchmarkEntry(Integer id, byte[] payload)
        {
            this.id = id;
            this.payload = payload;
        }
    }
}
