package com.mileren.framework.change.comparator;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The reports of all tests of one run together with the run's revision info; saved as XML and
 * read back to compare two runs.
 */
@XStreamAlias("TestsReport")
public class TestsReport
{
    /**
     * XStream skips field initializers when reading back, so this can be null; getReports covers
     * that.
     */
    @XStreamImplicit
    private List<TestReport> reports = new ArrayList<TestReport>();
    private RevisionInfo revisionInfo;

    /**
     * A report with no tests, standing for "no earlier run to compare with".
     */
    public static TestsReport newEmptyReport()
    {
        TestsReport report = new TestsReport();
        // A RevisionInfo with every field null matches only another all-null one.
        report.setRevisionInfo(new RevisionInfo());
        return report;
    }

    /**
     * Never null: a report read back from XML without any test has an empty list.
     */
    public List<TestReport> getReports()
    {
        if (reports == null)
        {
            reports = new ArrayList<TestReport>();
        }
        return reports;
    }

    public void setReports(List<TestReport> reports)
    {
        this.reports = reports;
    }

    public RevisionInfo getRevisionInfo()
    {
        return revisionInfo;
    }

    public void setRevisionInfo(RevisionInfo revisionInfo)
    {
        this.revisionInfo = revisionInfo;
    }
}
