/* Stand-in for the space (data grid) host (not served): a JVM shutdown hook that reports when its work hangs. */
package com.mileren.internal.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A shutdown hook thread: {@link #run()} calls {@link #onShutdown()} on a worker thread and waits
 * for it up to {@link #TIMEOUT} milliseconds. When the work is not done by then, the hook calls
 * {@link #onShutdownTimeout(FileWriter, long)} with a writer appending to
 * "&lt;thread name&gt;.log" in the system temporary folder, and returns so the JVM can exit.
 */
public abstract class AbstractShutdownHook extends Thread
{
    public static final long TIMEOUT = 60 * 1000;

    protected AbstractShutdownHook(String name)
    {
        super(name);
    }

    /**
     * The work to do at JVM shutdown.
     */
    protected abstract void onShutdown();

    /**
     * Called when {@link #onShutdown()} has run longer than the timeout; logs that it did.
     */
    protected void onShutdownTimeout(FileWriter fileWriter, long duration)
    {
        log(fileWriter, "Shutdown hook [" + getName() + "] did not finish within " + duration + " ms");
    }

    /**
     * Writes the message as a line and flushes it; a failure to write is printed to stderr.
     */
    protected void log(FileWriter fileWriter, String message)
    {
        try
        {
            fileWriter.write(message + "\n");
            fileWriter.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        Thread worker = new Thread(getName() + "-worker")
        {
            @Override
            public void run()
            {
                onShutdown();
            }
        };
        worker.setDaemon(true);
        long startTime = System.currentTimeMillis();
        worker.start();
        try
        {
            worker.join(TIMEOUT);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        if (!worker.isAlive())
        {
            return;
        }
        long duration = System.currentTimeMillis() - startTime;
        try
        {
            FileWriter fileWriter = new FileWriter(new File(System.getProperty("java.io.tmpdir"), getName() + ".log"), true);
            try
            {
                onShutdownTimeout(fileWriter, duration);
            }
            finally
            {
                fileWriter.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
