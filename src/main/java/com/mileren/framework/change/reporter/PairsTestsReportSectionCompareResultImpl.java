/*
 * Section whose contents are old/new report pairs. Its count is the number of pairs, and visiting
 * it hands the list to handleReportPairs.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.Pair;
import com.mileren.framework.change.comparator.RevisionInfo;
import com.mileren.framework.change.comparator.TestReport;

import java.util.List;

public class PairsTestsReportSectionCompareResultImpl extends AbstractTestsReportSectionCompareResult implements TestsReportSectionCompareResult {
    /**
     * Holds the list that was passed in, so both the count and the visitor see any later changes
     * to it.
     */
    private final List<Pair<TestReport>> reports;

    public PairsTestsReportSectionCompareResultImpl(String description, String name, RevisionInfo newRev, RevisionInfo oldRev, List<Pair<TestReport>> reports) {
        super(description, name, newRev, oldRev);
        this.reports = reports;
    }

    public int getCount() {
        return reports.size();
    }

    public void accept(TestsReportSectionVisitor visitor) {
        visitor.handleReportPairs(reports);
    }
}
