/*
 * Tests ProcessExecutor by forking JVMs that run Sleeper, which creates the file named by its
 * first argument and then sleeps. A test knows a process has started once isAlive reports its name
 * and the file exists. A process is tracked under the name it is given or, when only a command is
 * passed, under the command string itself. The tests check that a running name cannot be reused,
 * that killing a process unregisters its name, and that killAllProcess ends the rest. The second
 * test also checks that launches leave no extra threads whose names start with pool-.
 */
package com.mileren.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessExecutorTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Run by the forked JVMs: marks that it started, then waits to be killed, or ends after the
     * milliseconds of its second argument.
     */
    public static class Sleeper
    {
        public static void main(String[] args) throws Exception
        {
            // Creating the file tells waitFor that the JVM reached main. Without a second argument
            // the sleep is 60 s, so a test ends the process long before it exits on its own.
            new File(args[0]).createNewFile();
            Thread.sleep(args.length > 1 ? Long.parseLong(args[1]) : 60000);
        }
    }

    @Test
    public void testNamedProcessesRunUntilKilled() throws Exception
    {
        ProcessExecutor executor = new ProcessExecutor();
        File first = new File(folder.getRoot(), "first");
        File second = new File(folder.getRoot(), "second");
        // No name is passed for this process, so the test finds it by this exact command string.
        String secondCommand = Sleeper.class.getName() + " " + second.getPath();
        try
        {
            executor.runProcess("first", Sleeper.class.getName() + " " + first.getPath());
            executor.runProcess(secondCommand);
            waitFor(executor, "first", first);
            waitFor(executor, secondCommand, second);
            // A name that was never registered is reported as not alive instead of raising an
            // error.
            assertFalse(executor.isAlive("third"));

            try
            {
                executor.runProcess("first", Sleeper.class.getName() + " " + first.getPath());
                fail("a second process named first was started");
            }
            catch (IllegalStateException e)
            {
                assertEquals("Unique violation of process name. Process [first] is running.", e.getMessage());
            }

            // Killing first leaves the unnamed process running, as the next two assertions check.
            executor.killProcess("first");
            assertFalse(executor.isAlive("first"));
            assertTrue(executor.isAlive(secondCommand));
            try
            {
                // Once the name is no longer registered, the test expects a RuntimeException with
                // the message Unrecognized Process.
                executor.killProcess("first");
                fail("a killed process was killed again");
            }
            catch (RuntimeException e)
            {
                assertEquals("Unrecognized Process", e.getMessage());
            }
        }
        finally
        {
            // This runs even when an assertion fails, so no forked JVM outlives the test.
            executor.killAllProcess();
        }
        assertFalse(executor.isAlive(secondCommand));
    }

    @Test
    public void testQuickReuseOfANameExitedProcessAndClasspathWithASpace() throws Exception
    {
        // Pool threads counted before any launch give the baseline that the end of the test
        // compares with.
        int poolThreads = poolThreads();
        ProcessExecutor executor = new ProcessExecutor();
        File started = new File(folder.getRoot(), "started");
        String classpath = System.getProperty("java.class.path");
        // Adds a class-path entry whose folder name has a space. The launch is expected to work
        // with it anyway, and finally restores the old value.
        System.setProperty("java.class.path", classpath + File.pathSeparator + folder.newFolder("with space").getPath());
        try
        {
            // This run sleeps only 1000 ms and then exits on its own; the name clash below is
            // tried before that happens.
            executor.runProcess("quick", Sleeper.class.getName() + " " + started.getPath() + " 1000");
            try
            {
                executor.runProcess("quick", Sleeper.class.getName() + " " + started.getPath());
                fail("a second process named quick was started");
            }
            catch (IllegalStateException e)
            {
                assertEquals("Unique violation of process name. Process [quick] is running.", e.getMessage());
            }
            waitFor(executor, "quick", started);
            // Polls for up to 20 s until the process has exited, after which its name must be free
            // for a new run.
            long exited = System.currentTimeMillis() + 20000;
            while (executor.isAlive("quick") && System.currentTimeMillis() < exited)
                Thread.sleep(50);
            assertFalse("an exited process is alive", executor.isAlive("quick"));
            executor.runProcess("quick", Sleeper.class.getName() + " " + started.getPath());
            assertTrue(executor.isAlive("quick"));
        }
        finally
        {
            System.setProperty("java.class.path", classpath);
            executor.killAllProcess();
        }
        long deadline = System.currentTimeMillis() + 5000;
        // Pool threads may take a moment to end after killAllProcess, so the count is polled for
        // up to 5 s before it must be back at the baseline.
        while (poolThreads() > poolThreads && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        assertTrue("the launches left pool threads", poolThreads() <= poolThreads);
    }

    private static int poolThreads()
    {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            // Executors' default thread factory names its threads with this prefix.
            if (thread.getName().startsWith("pool-"))
                count++;
        }
        return count;
    }

    /**
     * Waits until the process is registered under its name and has made its file.
     */
    private static void waitFor(ProcessExecutor executor, String name, File started) throws Exception
    {
        // Both conditions are needed: the name can be registered before the JVM reaches main, and
        // the file alone says nothing about registration.
        long deadline = System.currentTimeMillis() + 20000;
        while (!executor.isAlive(name) || !started.exists())
        {
            if (System.currentTimeMillis() > deadline)
                fail("the process did not start: " + name);
            Thread.sleep(50);
        }
    }
}
