/* Stand-in for the grid test runner host (not served): base of the reporters, keeps the result counts. */
package com.mileren.tgrid.report;

import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuiteFactory;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Receives each finished test ({@link #onTestFinished(int, ITestUnitResult)}) and, at the end, the
 * whole list ({@link #generate(List)}). Counts results per permutation, per test class and per
 * package. A reporter's properties are those of the suite descriptor.
 */
public abstract class AbstractReporter<F extends TestSuiteFactory>
{
    private F testSuiteFactory;
    private final List<ITestUnitResult> testResults = new ArrayList<ITestUnitResult>();
    private final Map<String, TestDescriptor> testDescriptors = new TreeMap<String, TestDescriptor>();
    private int passedSoFar;
    private int failedSoFar;
    private long startTime;
    private long endTime;

    /**
     * Permutation counts of one test class.
     */
    public static class TestDescriptor
    {
        private final String testName;
        private int totalPermutations;
        private int totalFailedPermutations;

        TestDescriptor(String testName)
        {
            this.testName = testName;
        }

        public String getTestName()
        {
            return testName;
        }

        public int getTotalPermutations()
        {
            return totalPermutations;
        }

        public int getTotalFailedPermutations()
        {
            return totalFailedPermutations;
        }

        /**
         * @return true when any permutation of the test failed
         */
        public boolean isFailed()
        {
            return totalFailedPermutations > 0;
        }
    }

    /**
     * Test class counts of one package.
     */
    public static class PackageDescriptor
    {
        private int totalTests;
        private int totalFailed;

        public int getTotalTests()
        {
            return totalTests;
        }

        /**
         * @return the number of test classes of the package with a failed permutation
         */
        public int getTotalFailed()
        {
            return totalFailed;
        }
    }

    void setTestSuiteFactory(F testSuiteFactory)
    {
        this.testSuiteFactory = testSuiteFactory;
    }

    /**
     * Called once after creation; subclasses extending it call super.init() first.
     */
    public void init()
    {
        startTime = System.currentTimeMillis();
        // the grid lays out the build folder: reports go to its QA/report folder
        new File(getBuildReportDir()).mkdirs();
    }

    /**
     * Called with all results at the end of the run.
     */
    public abstract void generate(List<ITestUnitResult> testResults);

    /**
     * Counts one finished test; <code>seqId</code> is its place in the run, from 1.
     */
    public void onTestFinished(int seqId, ITestUnitResult testResult)
    {
        testResults.add(testResult);
        endTime = System.currentTimeMillis();
        boolean passed = testResult.isPassed();
        if (passed)
            passedSoFar++;
        else
            failedSoFar++;

        String testName = testResult.getTestUnit().getClassName();
        TestDescriptor descriptor = testDescriptors.get(testName);
        if (descriptor == null)
        {
            descriptor = new TestDescriptor(testName);
            testDescriptors.put(testName, descriptor);
        }
        descriptor.totalPermutations++;
        if (!passed)
            descriptor.totalFailedPermutations++;
    }

    /**
     * @return "[PASSED]" or "[FAILED]"
     */
    public static String getStatusFormat(ITestUnitResult testResult)
    {
        return testResult.isPassed() ? "[PASSED]" : "[FAILED]";
    }

    public F getTestSuiteFactory()
    {
        return testSuiteFactory;
    }

    public SuiteDescriptor getSuiteDescriptor()
    {
        return testSuiteFactory.getSuiteDescriptor();
    }

    public Properties getProperties()
    {
        return getSuiteDescriptor();
    }

    public List<ITestUnitResult> getTestResults()
    {
        return testResults;
    }

    public int getPassedSoFar()
    {
        return passedSoFar;
    }

    public int getFailedSoFar()
    {
        return failedSoFar;
    }

    /**
     * @return the number of finished permutations
     */
    public int getTotalPermTests()
    {
        return testResults.size();
    }

    public int getTotalPermPassedTests()
    {
        return passedSoFar;
    }

    public int getTotalPermFailedTests()
    {
        return failedSoFar;
    }

    /**
     * @return the number of test classes run
     */
    public int getTotalSuiteTests()
    {
        return testDescriptors.size();
    }

    /**
     * @return the number of test classes with a failed permutation
     */
    public int getTotalSuiteFailedTests()
    {
        int failed = 0;
        for (TestDescriptor descriptor : testDescriptors.values())
        {
            if (descriptor.isFailed())
                failed++;
        }
        return failed;
    }

    /**
     * @return passed permutations in percent of all, rounded down (100 only when all passed); 0
     *         when none ran
     */
    public int getSuccessRate()
    {
        if (testResults.isEmpty())
            return 0;
        return (int) ((long) passedSoFar * 100 / testResults.size());
    }

    /**
     * @return the test classes by name
     */
    public List<TestDescriptor> getAllTestDescriptors()
    {
        return new ArrayList<TestDescriptor>(testDescriptors.values());
    }

    /**
     * @return the packages of the test classes, by name
     */
    public Map<String, PackageDescriptor> getPackageDescriptors()
    {
        Map<String, PackageDescriptor> packages = new TreeMap<String, PackageDescriptor>();
        for (TestDescriptor descriptor : testDescriptors.values())
        {
            String packageName = TGridHelper.stripPackageName(descriptor.getTestName());
            PackageDescriptor packageDescriptor = packages.get(packageName);
            if (packageDescriptor == null)
            {
                packageDescriptor = new PackageDescriptor();
                packages.put(packageName, packageDescriptor);
            }
            packageDescriptor.totalTests++;
            if (descriptor.isFailed())
                packageDescriptor.totalFailed++;
        }
        return packages;
    }

    /**
     * @return milliseconds from {@link #init()} to the last finished test
     */
    public long getSuiteDuration()
    {
        return endTime == 0 ? 0 : endTime - startTime;
    }

    public String getBuildVersion()
    {
        return getSuiteDescriptor().getProperty("Build-Version");
    }

    public String getGitRevision()
    {
        return getSuiteDescriptor().getProperty("Git-Revision");
    }

    /**
     * @return the Suite-Version property, the build version when it is not set
     */
    public String getSuiteVersion()
    {
        return getSuiteDescriptor().getProperty("Suite-Version", getBuildVersion());
    }

    /**
     * @return the Build-Date property, today (yyyy-MM-dd) when it is not set
     */
    public String getBuildDate()
    {
        return getSuiteDescriptor().getProperty("Build-Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    public String getBaseBuildDir()
    {
        return getSuiteDescriptor().getBaseBuildDir();
    }

    /**
     * @return the build's report folder, &lt;base build dir&gt;/QA/report
     */
    public String getBuildReportDir()
    {
        return getBaseBuildDir() + "/QA/report";
    }
}
