package com.mileren.framework.tgrid.exec.benchmark.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mileren.framework.tgrid.exec.PermutationLauncher;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkResult;
import com.mileren.tgrid.client.launcher.AbstractTestLauncher;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds a benchmark suite with the Java {@link BenchmarkFactory} and runs its unit as the runner
 * does, through the launcher the factory names, against an embedded space.
 */
public class BenchmarkLauncherTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties savedProperties;

    @Before
    public void saveProperties()
    {
        savedProperties = (Properties) System.getProperties().clone();
    }

    @After
    public void restoreProperties()
    {
        System.setProperties(savedProperties);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runsBenchmarkOnEmbeddedSpace() throws Exception
    {
        File permutationFile = tmp.newFile();
        FileWriter writer = new FileWriter(permutationFile);
        writer.write("com.mileren.framework.DummyAbstractTest /./javaBenchmarkLauncherTest embedded"
                + " warmups=1 repeats=2 threads=2 executions=50 payload=16 txn-type=LOCAL\n");
        writer.close();
        SuiteDescriptor descriptor = new SuiteDescriptor();
        descriptor.setProperty(SuiteDescriptor.FACTORY_CLASS, BenchmarkFactory.class.getName());
        descriptor.setProperty(SuiteDescriptor.FACTORY_ARGS, "externalPermutationFile=" + permutationFile.getPath());
        descriptor.setProperty(SuiteDescriptor.BASE_BUILD_DIR, tmp.newFolder().getPath());
        descriptor.setProperty("Build-Version", "1");
        List<ITestUnit> units = TestSuite.newInstance(descriptor).getTests();
        assertEquals(1, units.size());

        ITestUnit unit = units.get(0);
        AbstractTestLauncher launcher = (AbstractTestLauncher) Class.forName(unit.getConfig().getTestLauncherClassName())
                .getDeclaredConstructor().newInstance();
        ITestUnitResult result;
        try
        {
            launcher.init(unit);
            launcher.setEnv();
            result = launcher.launch();
        }
        finally
        {
            launcher.tearDown();
            Field persistency = PermutationLauncher.class.getDeclaredField("spacePersistency");
            persistency.setAccessible(true);
            File folder = (File) persistency.get(launcher);
            if (folder != null)
                folder.delete();
        }

        assertTrue(result.getException(), result.isPassed());
        BenchmarkResult<?> benchmarkResult = (BenchmarkResult<?>) result;
        assertEquals("take", benchmarkResult.getOperationDescription());
        assertTrue(benchmarkResult.toString(), benchmarkResult.getAvgThroughput() > 0);
        assertTrue(benchmarkResult.toString(), benchmarkResult.getTotalThroughput() > 0);
    }
}
