/* Stand-in for the grid test runner host (not served): a running process started by the Executor. */
package com.mileren.tgrid.client.executor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * A started process. A background thread copies its output, line by line, to the command's
 * redirection stream (System.out when none), or to the stream set later by
 * {@link #redirectOutputStream(OutputStream)}.
 */
public class AsyncCommandResult
{
    /**
     * How long to wait for the rest of the output once the process has ended, for a stopped
     * process to end before it is killed, and for a forked JVM to start and report.
     */
    private static final long DRAIN_TIMEOUT = 5000L;
    private static final long STOP_TIMEOUT = 30000L;
    private static final long FORK_TIMEOUT = 120000L;

    private final Command command;
    private final Process process;
    private final Thread outputPump;
    private volatile OutputStream output;

    /**
     * Last report of a {@link ForkedProcess}; guarded by this.
     */
    private String forkState;
    private boolean outputEnded;

    AsyncCommandResult(Command command, File workingDir) throws IOException
    {
        this.command = command;
        this.output = command.getOutputStreamRedirection();
        ProcessBuilder builder = new ProcessBuilder(command.getCommandLine());
        builder.directory(workingDir);
        builder.redirectErrorStream(true);
        this.process = builder.start();
        this.outputPump = new Thread(new Runnable()
        {
            public void run()
            {
                pumpOutput();
            }
        }, "output of " + command.getName());
        this.outputPump.setDaemon(true);
        this.outputPump.start();
    }

    private void pumpOutput()
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith(ForkedProcess.MARKER_PREFIX))
                {
                    synchronized (this)
                    {
                        forkState = line.substring(ForkedProcess.MARKER_PREFIX.length());
                        notifyAll();
                    }
                    continue;
                }
                writeLine(line);
            }
        }
        catch (IOException e)
        {
            // the process closed its output
        }
        finally
        {
            synchronized (this)
            {
                outputEnded = true;
                notifyAll();
            }
        }
    }

    private void writeLine(String line)
    {
        OutputStream out = output != null ? output : System.out;
        try
        {
            out.write((line + System.lineSeparator()).getBytes());
            out.flush();
        }
        catch (IOException e)
        {
            // the target stream was closed: the line is lost, the process output is still drained
        }
    }

    /**
     * Sends the output from now on to <code>outputStream</code>.
     */
    public void redirectOutputStream(OutputStream outputStream)
    {
        this.output = outputStream;
    }

    /**
     * Waits up to <code>timeout</code> milliseconds for the process to end.
     *
     * @return true if the process has ended
     */
    public boolean waitFor(long timeout) throws InterruptedException
    {
        boolean ended = process.waitFor(timeout, TimeUnit.MILLISECONDS);
        if (ended)
            outputPump.join(DRAIN_TIMEOUT);
        return ended;
    }

    public boolean isFinished()
    {
        return !process.isAlive();
    }

    /**
     * Ends the process if it still runs: terminated (forcibly with <code>force</code>), and killed
     * if it has not ended within 30 seconds. Returns once the process has ended.
     */
    public void stop(boolean force)
    {
        if (isFinished())
            return;
        if (force)
            process.destroyForcibly();
        else
            process.destroy();
        try
        {
            if (!process.waitFor(STOP_TIMEOUT, TimeUnit.MILLISECONDS))
            {
                process.destroyForcibly();
                process.waitFor();
            }
            outputPump.join(DRAIN_TIMEOUT);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for the process to end, without limit.
     *
     * @return its exit code
     */
    int waitForExit() throws InterruptedException
    {
        int exitCode = process.waitFor();
        outputPump.join(DRAIN_TIMEOUT);
        return exitCode;
    }

    /**
     * Waits until the {@link ForkedProcess} of this process reports, its output ends or two
     * minutes pass.
     *
     * @return the report; null if there was none
     */
    synchronized String awaitForkState()
    {
        long deadline = System.currentTimeMillis() + FORK_TIMEOUT;
        try
        {
            long left = FORK_TIMEOUT;
            while (forkState == null && !outputEnded && left > 0)
            {
                wait(left);
                left = deadline - System.currentTimeMillis();
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return forkState;
    }

    /**
     * Waits (interrupts aside) up to the drain time for an ending process to be gone.
     */
    void awaitEnd()
    {
        try
        {
            waitFor(DRAIN_TIMEOUT);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return a description of the process for failure messages
     */
    String describe()
    {
        String state = isFinished() ? "ended with exit code " + process.exitValue() : "still running";
        return "[" + command + "] " + state;
    }
}
