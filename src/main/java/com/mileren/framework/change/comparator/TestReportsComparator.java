/*
 * Matches two report lists by a merge walk over both in sorted order. Reports found in both become
 * pairs with the old one first; the rest are recorded as deleted from the old list or added in the
 * new one.
 */
package com.mileren.framework.change.comparator;

import java.util.Collections;
import java.util.List;

public class TestReportsComparator {

  public TestReportsCompareResults compare(List<TestReport> oldReports, List<TestReport> newReports){
    TestReportsCompareResultsImpl result = new TestReportsCompareResultsImpl();

    // Sorts the caller's lists in place. For matches to line up, equals and isSmaller must agree
    // with this order.
    Collections.sort(oldReports);
    Collections.sort(newReports);

    int oldIdx = 0;
    int newIdx = 0;

    // If either list is empty, the rest of the other is bulk-copied and the method returns. If
    // both are empty the loop never runs and the result is empty.
    while (oldIdx < oldReports.size() || newIdx < newReports.size()){
      if (oldReports.size() <= oldIdx){
        result.addAddedTestReports(newIdx, newReports);
        return result;
      }

      if (newReports.size() <= newIdx){
        result.addDeletedTestReports(oldIdx, oldReports);
        return result;
      }

      TestReport oldReport = oldReports.get(oldIdx);
      TestReport newReport = newReports.get(newIdx);

      if (oldReport.equals(newReport)){
        result.addTestReportPair(new Pair<TestReport>(oldReport, newReport));
        oldIdx++;
        newIdx++;
        continue;
      }

      // Example with order A<B<C: old [A,C] and new [B,C] give A deleted, then B added, then (C,C)
      // paired.
      if (oldReport.isSmaller(newReport)){
        result.addDeletedTestReport(oldReport);
        oldIdx++;
        continue;
      }

      result.addAddedTestReport(newReport);
      newIdx++;
    }

    return result;
  }

}
