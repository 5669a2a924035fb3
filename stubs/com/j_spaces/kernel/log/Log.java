/* Stand-in for the space (data grid) host (not served): the kernel's small logger. */
package com.j_spaces.kernel.log;

/**
 * Prints a message when its detail level is at most {@link #m_maxDetailLevel} and its severity
 * at least {@link #m_minSeverityLevel}. Callers read the two levels to skip building messages
 * that would not be printed.
 */
public class Log
{
    public int m_maxDetailLevel = 4;
    public int m_minSeverityLevel = 0;

    /**
     * A logger for the given name, e.g. the class name of a test; all loggers print alike.
     */
    public static Log getLog(String name)
    {
        return new Log();
    }

    public void pr(String msg, int detailLevel, int severityLevel)
    {
        if (detailLevel <= m_maxDetailLevel && severityLevel >= m_minSeverityLevel)
        {
            System.out.println(msg);
        }
    }
}
