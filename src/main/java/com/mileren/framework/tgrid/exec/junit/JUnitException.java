package com.mileren.framework.tgrid.exec.junit;

import java.io.PrintWriter;
import java.io.StringWriter;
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
        StringWriter message = new StringWriter();
        PrintWriter writer = new PrintWriter(message);
        writer.println(failures.size() + " JUnit test(s) failed: " + failures.keySet());
        for (Map.Entry<String, Throwable> failure : failures.entrySet())
        {
            writer.println();
            writer.println("[" + failure.getKey() + "] failed:");
            failure.getValue().printStackTrace(writer);
        }
        writer.flush();
        return message.toString();
    }
}
