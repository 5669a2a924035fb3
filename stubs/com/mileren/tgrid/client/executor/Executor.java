/* Stand-in for the grid test runner host (not served): runs commands in new OS processes. */
package com.mileren.tgrid.client.executor;

import com.mileren.tgrid.exception.ForkProcessException;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.rmi.Remote;
import java.util.List;

/**
 * Starts commands as processes on this machine, in <code>workingDir</code> (this JVM's working
 * directory when null).
 */
public class Executor
{
    /**
     * Runs a command line (split on spaces) and waits for it to end; its output goes to System.out.
     *
     * @return the exit code
     */
    public static int execute(String commandLine, File workingDir) throws IOException
    {
        AsyncCommandResult result = executeAsync(commandLine, workingDir);
        try
        {
            return result.waitForExit();
        }
        catch (InterruptedException e)
        {
            result.stop(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while running: " + commandLine);
        }
    }

    /**
     * Starts a command line, split on spaces.
     */
    public static AsyncCommandResult executeAsync(String commandLine, File workingDir) throws IOException
    {
        List<String> args = TGridHelper.tokenize(commandLine, " ");
        return executeAsync(new SimpleCommand(args.get(0), args.toArray(new String[args.size()])), workingDir);
    }

    /**
     * Starts a command. For a {@link JavaCommand} this returns once the forked main has returned (the
     * JVM goes on while it has live threads), or has failed and the JVM has ended (its output then
     * holds the {@link ForkProcessException}), or after two minutes.
     */
    public static AsyncCommandResult executeAsync(Command command, File workingDir) throws IOException
    {
        AsyncCommandResult result = new AsyncCommandResult(command, workingDir);
        if (command instanceof JavaCommand)
        {
            String state = result.awaitForkState();
            if (!ForkedProcess.RETURNED.equals(state))
                result.awaitEnd();
        }
        return result;
    }

    /**
     * Forks a JVM that creates and exports the command's remote object; its stub is handed back by
     * {@link RemoteAsyncCommandResult#getRemoteStub()}.
     *
     * @throws ForkProcessException if the JVM cannot be started
     */
    public static <T extends Remote> RemoteAsyncCommandResult<T> executeAsync(RemoteJavaCommand<T> command, File workingDir)
    {
        try
        {
            return new RemoteAsyncCommandResult<T>(command, workingDir);
        }
        catch (IOException e)
        {
            throw new ForkProcessException("Failed to fork: " + command, e);
        }
    }
}
