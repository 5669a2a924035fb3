/* Stand-in for the grid test runner host (not served): a command to run in a new OS process. */
package com.mileren.tgrid.client.executor;

import java.io.OutputStream;
import java.util.List;

/**
 * A command line to run through {@link Executor}. The process's output (standard error merged into
 * standard output) goes to the redirection stream, or to System.out when none is set.
 */
public abstract class Command
{
    private final String name;
    private OutputStream outputStreamRedirection;

    protected Command(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the program and its arguments
     */
    public abstract List<String> getCommandLine();

    public OutputStream getOutputStreamRedirection()
    {
        return outputStreamRedirection;
    }

    public void setOutputStreamRedirection(OutputStream outputStream)
    {
        this.outputStreamRedirection = outputStream;
    }

    @Override
    public String toString()
    {
        return String.join(" ", getCommandLine());
    }
}
