/*
 * Read-only base that holds a section's name, description and old and new revision info. The
 * single and paired section results share it.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.RevisionInfo;

public class AbstractTestsReportSectionCompareResult {
    private String name;
    private String description;
    private RevisionInfo oldRev;
    private RevisionInfo newRev;

    /**
     * Parameters arrive as description, name, new revision, old revision, not in field order;
     * subclasses pass them through unchanged.
     */
    public AbstractTestsReportSectionCompareResult(String description, String name, RevisionInfo newRev, RevisionInfo oldRev) {
        this.description = description;
        this.name = name;
        this.newRev = newRev;
        this.oldRev = oldRev;

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public RevisionInfo getOldRev() {
        return oldRev;
    }

    public RevisionInfo getNewRev() {
        return newRev;
    }
}
