/*
 * Checks that SuiteRunner.run stops a unit that outlasts the suite's test timeout, fails it with a
 * timeout message, logs a thread dump taken while it still ran, and then runs the next unit
 * normally. SlowSample supplies one unit that sleeps for a minute and one that returns at once. A
 * handler on the launcher logger collects the messages, and all system properties are cloned first
 * and restored at the end.
 */
package com.mileren.tgrid.client;

import static org.junit.Assert.assertTrue;

import com.mileren.framework.tgrid.exec.PermutationLauncherTest;
import com.mileren.framework.tgrid.exec.PermutationSuiteFactory;
import com.mileren.framework.tgrid.exec.SuiteFixtures;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;

import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SuiteRunnerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class SlowSample
    {
        @Test
        public void sleeps() throws Exception
        {
            // Sleeps 60 times the 1000 ms timeout, so only the timeout can end the unit within the
            // 30 second bound asserted below.
            Thread.sleep(60000);
        }

        @Test
        public void quick()
        {
        }
    }

    @Test
    public void testUnitPastItsTimeoutIsDumpedAndFailedAndTheNextUnitRuns() throws Exception
    {
        SuiteDescriptor descriptor = SuiteFixtures.suiteDescriptor(PermutationSuiteFactory.class,
                folder.newFile("permutations.txt"), folder.getRoot(), SlowSample.class.getName() + "#sleeps none none",
                SlowSample.class.getName() + "#quick none none");
        descriptor.setProperty(SuiteDescriptor.TEST_TIMEOUT, "1000");
        List<ITestUnit> units = TestSuite.newInstance(descriptor).getTests();

        final StringBuilder logged = new StringBuilder();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                logged.append(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        // The handler is removed in finally, because the logger is shared by the whole JVM and
        // would keep collecting after the test.
        Logger logger = Logger.getLogger("com.mileren.test.launcher");
        logger.addHandler(handler);
        Properties systemProperties = (Properties) System.getProperties().clone();
        System.setProperty("tgrid.enabled", "true");
        try
        {
            long start = System.currentTimeMillis();
            ITestUnitResult slow = SuiteRunner.run(units.get(0));
            // Finishing in under 30 seconds shows the run did not wait for the sleep to end.
            assertTrue(System.currentTimeMillis() - start < 30000);
            PermutationLauncherTest.assertFailed("TimeoutException: Test did not end within its timeout of 1000 ms", slow);
            // the thread dump was taken while the test still slept
            assertTrue(logged.toString(), logged.toString().contains("Thread dump [" + SlowSample.class.getName() + "#sleeps]"));
            // The dump contains the sleeping method's frame, so it was taken while the unit was
            // still inside sleeps.
            assertTrue(logged.toString(), logged.toString().contains(SlowSample.class.getName() + ".sleeps"));

            // The quick unit passes, so the unit that timed out does not block the next one.
            assertTrue(SuiteRunner.run(units.get(1)).isPassed());
        }
        finally
        {
            logger.removeHandler(handler);
            // Puts back the cloned set, which undoes tgrid.enabled and anything the run changed.
            System.setProperties(systemProperties);
        }
    }
}
