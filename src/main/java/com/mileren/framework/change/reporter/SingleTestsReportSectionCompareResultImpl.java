/*
 * Section whose contents are single reports. Its count is the list size, and visiting it passes
 * the list to handleReports.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.RevisionInfo;
import com.mileren.framework.change.comparator.TestReport;

import java.util.List;

public class SingleTestsReportSectionCompareResultImpl extends AbstractTestsReportSectionCompareResult implements TestsReportSectionCompareResult {
    /**
     * Holds the same list the caller built; no copy is made.
     */
    private final List<TestReport> reports;

    public SingleTestsReportSectionCompareResultImpl(String description, String name, RevisionInfo newRev, RevisionInfo oldRev, List<TestReport> reports) {
        super(description, name, newRev, oldRev);
        this.reports = reports;
    }

    public int getCount() {
        return reports.size();
    }

    public void accept(TestsReportSectionVisitor visitor) {
        visitor.handleReports(reports);
    }
}
