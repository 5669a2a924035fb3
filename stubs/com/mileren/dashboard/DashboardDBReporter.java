/* Stand-in for the space (data grid) host (not served): records a suite's dashboard row, one line in a file. */
package com.mileren.dashboard;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The dashboard database cannot be had, so each row is appended as one tab separated line to
 * the file {@value #ROWS_FILE} in the runner's root folder (<code>tgrid.root.dir</code>, else the
 * working directory).
 */
public class DashboardDBReporter
{
    public static final String ROWS_FILE = "dashboard-rows.txt";

    public static void writeToDB(String suiteType, String buildVersion, String buildNumber, String milestone,
                                 long duration, String comment, long totalTests, long failedTests,
                                 long passedTests, long skippedTests, long suspectedTests, long orphanTests,
                                 String reportUrl, String jvmType, String source) throws IOException
    {
        Object[] row = {suiteType, buildVersion, buildNumber, milestone, duration, comment, totalTests,
                failedTests, passedTests, skippedTests, suspectedTests, orphanTests, reportUrl, jvmType, source};
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++)
        {
            if (i > 0)
            {
                line.append('\t');
            }
            line.append(row[i]);
        }
        FileWriter writer = new FileWriter(new File(TGridHelper.getTGridRootDir(), ROWS_FILE), true);
        try
        {
            writer.write(line.append('\n').toString());
        }
        finally
        {
            writer.close();
        }
    }
}
