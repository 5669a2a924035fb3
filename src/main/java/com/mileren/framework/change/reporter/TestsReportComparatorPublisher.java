/*
 * Output target for compared sections, with open, publish and close steps that may each throw
 * IOException.
 */
package com.mileren.framework.change.reporter;

import java.io.IOException;
import java.util.List;

public interface TestsReportComparatorPublisher {
  void open(String reportLocation) throws IOException;

  void publish(List<TestsReportSectionCompareResult> compareResults) throws IOException;

  void close() throws IOException;
}
