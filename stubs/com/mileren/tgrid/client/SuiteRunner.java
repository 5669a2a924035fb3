/* Stand-in for the grid test runner host (not served): the runner that does the grid's part for one suite. */
package com.mileren.tgrid.client;

import com.mileren.framework.tgrid.TGridSysProps;
import com.mileren.tgrid.client.launcher.AbstractTestLauncher;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.TestResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;
import com.mileren.tgrid.report.AbstractReporter;
import com.mileren.tgrid.report.ReporterFactory;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Builds the suite a descriptor file names through its factory, runs each test unit through its
 * launcher (<code>init</code>, <code>setEnv</code>, <code>launch</code>, <code>tearDown</code>),
 * hands each result to the descriptor's reporters and prints one status line per test.
 * <p>
 * Usage: <code>SuiteRunner &lt;suite descriptor file&gt;</code>. Exits with 1 when a test failed.
 */
public class SuiteRunner
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("Usage: SuiteRunner <suite descriptor file>");
            System.exit(2);
        }
        System.setProperty(TGridSysProps.TGRID.ENABLED, "true");
        if (System.getProperty("java.security.policy") == null)
        {
            URL policy = SuiteRunner.class.getClassLoader().getResource("policy.all");
            System.setProperty("java.security.policy", new File(policy.toURI()).getPath());
        }

        SuiteDescriptor descriptor = SuiteDescriptor.load(new File(args[0]));
        if (descriptor.getSuiteFactoryClassName() == null && System.getProperty(TGridSysProps.IDE.FACTORY_CLASSNAME) != null)
            descriptor.setProperty(SuiteDescriptor.FACTORY_CLASS, System.getProperty(TGridSysProps.IDE.FACTORY_CLASSNAME));
        TestSuite suite = TestSuite.newInstance(descriptor);

        List<AbstractReporter> reporters = new ArrayList<AbstractReporter>();
        for (String reporterClassName : TGridHelper.tokenize(descriptor.getProperty(SuiteDescriptor.REPORTERS, ""), ","))
            reporters.add(ReporterFactory.newInstance(reporterClassName.trim(), suite.getSuiteFactory()));

        List<ITestUnitResult> results = new ArrayList<ITestUnitResult>();
        int failed = 0;
        for (ITestUnit testUnit : suite.getTests())
        {
            // the grid gives each unit a JVM of its own: here each unit gets back the system
            // properties the run started with
            Properties systemProperties = (Properties) System.getProperties().clone();
            ITestUnitResult result = run(testUnit);
            System.setProperties(systemProperties);
            results.add(result);
            if (!result.isPassed())
                failed++;
            System.out.println(AbstractReporter.getStatusFormat(result) + " " + testUnit
                    + (result.isPassed() ? "" : "\n" + result.getException()));
            for (AbstractReporter reporter : reporters)
                reporter.onTestFinished(results.size(), result);
        }
        for (AbstractReporter reporter : reporters)
            reporter.generate(results);

        System.out.println((results.size() - failed) + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * Runs one unit through the unit's launcher, else the one the IDE property names, else the
     * default launcher; a failure of the set-up is the test's failure. As on the grid, a unit whose
     * launch outlasts its timeout is dumped and failed, and its test is left running.
     */
    @SuppressWarnings("unchecked")
    static ITestUnitResult run(ITestUnit testUnit)
    {
        String launcherClassName = testUnit.getConfig().getTestLauncherClassName();
        if (launcherClassName == null)
            launcherClassName = System.getProperty(TGridSysProps.IDE.LAUNCHER_CLASSNAME, TGridSysProps.IDE.DEFAULT_LAUNCHER_CLASSNAME);

        AbstractTestLauncher launcher = null;
        try
        {
            launcher = (AbstractTestLauncher) Class.forName(launcherClassName).getDeclaredConstructor().newInstance();
            launcher.init(testUnit);
            launcher.setEnv();
            final AbstractTestLauncher started = launcher;
            FutureTask<ITestUnitResult> launch = new FutureTask<ITestUnitResult>(new Callable<ITestUnitResult>()
            {
                public ITestUnitResult call()
                {
                    return started.launch();
                }
            });
            Thread thread = new Thread(launch, "launch " + testUnit);
            thread.setDaemon(true);
            thread.start();
            long timeout = testUnit.getConfig().getTimeout();
            try
            {
                return launch.get(timeout, TimeUnit.MILLISECONDS);
            }
            catch (ExecutionException e)
            {
                throw e.getCause();
            }
            catch (TimeoutException e)
            {
                launcher.generateDump();
                throw new TimeoutException("Test did not end within its timeout of " + timeout + " ms");
            }
        }
        catch (Throwable th)
        {
            TestResult result = new TestResult(testUnit);
            result.setException(th);
            return result;
        }
        finally
        {
            if (launcher != null)
                launcher.tearDown();
        }
    }
}
