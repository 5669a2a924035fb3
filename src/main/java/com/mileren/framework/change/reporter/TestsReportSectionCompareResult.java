/*
 * One report section: its name, description, both revisions, item count, and visitor dispatch to
 * its contents.
 */
package com.mileren.framework.change.reporter;

import com.mileren.framework.change.comparator.RevisionInfo;

public interface TestsReportSectionCompareResult {
  String getName();

  String getDescription();

  RevisionInfo getOldRev();

  RevisionInfo getNewRev();

  int getCount();

  void accept(TestsReportSectionVisitor visitor);
}
