package com.mileren.framework.change.comparator;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * The outcome of one test in one run: name, link to the test's source, duration as "HH:mm:ss",
 * log links and, for a failed test, the cause. Reports are identified and ordered by name, so
 * the same test in two runs gives equal reports.
 */
@XStreamAlias("report")
public class TestReport implements Comparable<TestReport>
{
    private String name;
    private String codeUrl;
    private String duration;
    @XStreamImplicit
    private List<TestLog> logs;
    /**
     * Defaults to false, so a report read back without this element counts as passed.
     */
    private boolean failed;
    private String cause;

    public TestReport()
    {
    }

    public TestReport(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getCodeUrl()
    {
        return codeUrl;
    }

    public void setCodeUrl(String codeUrl)
    {
        this.codeUrl = codeUrl;
    }

    /**
     * The duration as "HH:mm:ss".
     */
    public String getDuration()
    {
        return duration;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    /**
     * Null when the report was read back from a run that recorded no logs.
     */
    public List<TestLog> getLogs()
    {
        return logs;
    }

    public void setLogs(List<TestLog> logs)
    {
        this.logs = logs;
    }

    public boolean isFailed()
    {
        return failed;
    }

    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }

    public boolean isSuccess()
    {
        return !failed;
    }

    public String getCause()
    {
        return cause;
    }

    public void setCause(String cause)
    {
        this.cause = cause;
    }

    /**
     * True when this report sorts before the other one.
     */
    public boolean isSmaller(TestReport other)
    {
        return compareTo(other) < 0;
    }

    public int compareTo(TestReport other)
    {
        // A null name on either side throws NullPointerException; a report made with the
        // no-argument constructor needs setName first.
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof TestReport))
        {
            return false;
        }
        // Only the name counts: the same test's reports from two runs are equal even when one
        // passed and one failed.
        return name.equals(((TestReport) obj).name);
    }

    @Override
    public int hashCode()
    {
        // Kept in line with equals, so reports work as keys of hash sets and maps.
        return name.hashCode();
    }
}
