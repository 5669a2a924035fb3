package com.mileren.framework.tgrid.exec.junit;

import com.mileren.tgrid.tools.TGridHelper;

import java.util.Map;

/**
 * The failures of one JUnit run as one exception. The message names each failed test method
 * with the stack trace of its failure.
 */
public class JUnitException extends Exception
{
    private static final long serialVersionUID = 5296383707216580374L;

    /**
     * @param failures the failures by test method name
     */
    public JUnitException(Map<String, Throwable> failures)
    {
        super(toMessage(failures));
    }

    private static String toMessage(Map<String, Throwable> failures)
    {
        StringBuilder message = new StringBuilder();
        // The header lists every name, e.g. "2 JUnit test(s) failed: [adds, divides]"; the traces
        // follow in the map's order.
        message.append(failures.size()).append(" JUnit test(s) failed: ").append(failures.keySet()).append("\n");
        for (Map.Entry<String, Throwable> failure : failures.entrySet())
        {
            message.append("\n[").append(failure.getKey()).append("] failed:\n")
                .append(TGridHelper.getStackTrace(failure.getValue()));
        }
        return message.toString();
    }
}
