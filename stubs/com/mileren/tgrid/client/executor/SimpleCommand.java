/* Stand-in for the grid test runner host (not served): a plain program command line. */
package com.mileren.tgrid.client.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleCommand extends Command
{
    private final String[] commandArgs;

    /**
     * @param name        a name for logs
     * @param commandArgs the program followed by its arguments
     */
    public SimpleCommand(String name, String[] commandArgs)
    {
        super(name);
        this.commandArgs = commandArgs;
    }

    @Override
    public List<String> getCommandLine()
    {
        return new ArrayList<String>(Arrays.asList(commandArgs));
    }
}
