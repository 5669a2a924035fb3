/*
 * Builds test suites through TestSuite.newInstance from descriptors whose permutation lines
 * SuiteFixtures writes to a temporary file, then checks which lines become units and how the suite
 * breakdown counts them. The tests cover comments, exclusions and missing classes, permutations
 * and classes read from a suite jar, include and exclude package rules, the platform filter on
 * .NET units, and the C++ and benchmark factories. Each breakdown has breakdown() called on it
 * before its totals are read.
 */
package com.mileren.framework.tgrid.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.SuiteFixtures.suiteDescriptor;

import com.mileren.framework.AbstractTest;
import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.SimplicityAbstractTest;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.framework.tgrid.exec.cpp.CppLauncher;
import com.mileren.framework.tgrid.exec.cpp.CppSuiteFactory;
import com.mileren.framework.tgrid.exec.cpp.CppTestUnit;
import com.mileren.framework.tgrid.exec.dotnet.DotNetSuiteFactory;
import com.mileren.framework.tgrid.exec.junit.JUnitTestWrapper;
import com.mileren.framework.tgrid.report.SuiteBreakdown;
import com.mileren.tgrid.client.PlatformCapability;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PermutationSuiteFactoryTest
{
    /**
     * A test class that can be loaded, used as the target of most lines.
     */
    private static final String DUMMY = DummyAbstractTest.class.getName();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testSuiteFromPermutationFile() throws Exception
    {
        // A header comment, a runnable line, a line excluded below, a line commented with an issue
        // prefix, and a class that cannot be loaded.
        SuiteDescriptor descriptor = descriptor(PermutationSuiteFactory.class,
                "# example suite",
                DUMMY + " /./space${UID} embedded one",
                DUMMY + " none none skipped",
                "#GS-1#" + DUMMY + " none none two",
                "com.mileren.framework.NoSuchTest none none");
        // The exclude property is given a whole permutation line here, not a package.
        descriptor.setProperty("tgrid-suite-exclude-package", DUMMY + " none none skipped");
        TestSuite suite = TestSuite.newInstance(descriptor);

        // Only the runnable line survives, and the ${UID} placeholder does not appear in the
        // unit's string.
        assertEquals(Arrays.asList(DUMMY + " /./space embedded one"), lines(suite));
        // Arguments are the words after the mode.
        assertEquals(Arrays.asList("one"), Arrays.asList(suite.getTests().get(0).getConfig().getArgs()));
        PermutationSuiteFactory factory = (PermutationSuiteFactory) suite.getSuiteFactory();
        // A class that cannot be loaded becomes a warning rather than a failed suite.
        assertTrue(factory.getWarning(), factory.getWarning().contains("ClassNotFoundException: com.mileren.framework.NoSuchTest"));
        SuiteBreakdown breakdown = factory.getSuiteBreakdown();
        breakdown.breakdown();
        assertEquals(1, breakdown.getTotalIncluded());
        assertEquals(2, breakdown.getTotalExcluded());
        // Two lines start with "#", yet only one is counted as commented.
        assertEquals(1, breakdown.getTotalCommented());
    }

    @Test
    public void testSuiteJarPermutationsAndClassCoverage() throws Exception
    {
        // The jar holds a permutation file at tests/permutations.txt plus class files copied from
        // this classpath.
        File jar = folder.newFile("suite.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("tests/permutations.txt"));
        out.write((DUMMY + " none none fromJar\n").getBytes("UTF-8"));
        // a concrete test with no permutation (orphan), an abstract test and a helper class
        for (Class<?> c : new Class<?>[] {DummyAbstractTest.class, JUnitTestWrapper.class, AbstractTest.class, Permutation.class})
        {
            String name = c.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(name));
            InputStream in = c.getClassLoader().getResourceAsStream(name);
            byte[] buffer = new byte[4096];
            int n;
            // Copies the class bytes; read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
        }
        out.close();

        SuiteDescriptor descriptor = new SuiteDescriptor();
        descriptor.setProperty(SuiteDescriptor.FACTORY_CLASS, PermutationSuiteFactory.class.getName());
        // The jar serves both as the suite source and as the client classpath.
        descriptor.setProperty(SuiteDescriptor.SUITE_JAR, jar.getPath());
        descriptor.setProperty(SuiteDescriptor.CLIENT_CLASSPATH, jar.getPath());
        descriptor.setProperty(SuiteDescriptor.BASE_BUILD_DIR, folder.getRoot().getPath());
        TestSuite suite = TestSuite.newInstance(descriptor);

        assertEquals(Arrays.asList(DUMMY + " none none fromJar"), lines(suite));
        SuiteBreakdown breakdown = ((PermutationSuiteFactory) suite.getSuiteFactory()).getSuiteBreakdown();
        breakdown.breakdown();
        assertEquals(1, breakdown.getTotalOrphans());
        // The wiki report names JUnitTestWrapper in a table cell.
        assertTrue(breakdown.toWikiString().contains("|" + JUnitTestWrapper.class.getName() + "|"));
    }

    @Test
    public void testPackageRules() throws Exception
    {
        String wrapper = JUnitTestWrapper.class.getName();
        String simplicity = SimplicityAbstractTest.class.getName();
        // wildcard takes subpackages, a bare package only its own classes, a bare class its
        // "#method" lines, exclusion wins
        assertEquals(Arrays.asList(DUMMY, wrapper, simplicity), classesOf("com.mileren.framework.*", null));
        assertEquals(Arrays.asList(DUMMY, simplicity), classesOf("com.mileren.framework", null));
        assertEquals(Arrays.asList(DUMMY), classesOf(DUMMY, null));
        // The wrapper's subpackage passes the wildcard, while the excluded bare package drops the
        // other two.
        assertEquals(Arrays.asList(wrapper), classesOf("com.mileren.framework.*", "com.mileren.framework"));
        assertEquals(Arrays.asList(wrapper, simplicity), classesOf(null, DUMMY));
    }

    @Test
    public void testPlatformFilterLeavesOutDotNetUnits() throws Exception
    {
        // Runs only off Windows, where the .NET unit's requirement is not met.
        Assume.assumeTrue(PlatformCapability.OS.current() != PlatformCapability.OS.WINDOWS);
        TestSuite suite = TestSuite.newInstance(descriptor(DotNetSuiteFactory.class, "NetSuite.TestWrite none none"));

        assertEquals(0, suite.testCount());
        SuiteBreakdown breakdown = ((PermutationSuiteFactory) suite.getSuiteFactory()).getSuiteBreakdown();
        breakdown.breakdown();
        assertEquals(1, breakdown.getTotalExcluded());
        // The wiki report shows the OS requirement that excluded the unit.
        assertTrue(breakdown.toWikiString().contains("_requires:_ _os=WINDOWS_"));
    }

    @Test
    public void testCppAndBenchmarkFactories() throws Exception
    {
        // the C++ factory keeps the suite's launcher, the benchmark factories set their own
        SuiteDescriptor descriptor = descriptor(CppSuiteFactory.class, "CppSuite.testPut none none exe=cpptests");
        // The C++ unit is expected to keep this launcher.
        descriptor.setProperty(SuiteDescriptor.LAUNCHER_CLASS, CppLauncher.class.getName());
        ITestUnit unit = TestSuite.newInstance(descriptor).getTests().get(0);
        assertEquals(CppLauncher.class.getName(), unit.getConfig().getTestLauncherClassName());
        assertEquals("CppSuite.testPut", unit.getClassName());
        // "exe=cpptests" after the mode becomes a unit parameter.
        assertEquals("cpptests", ((CppTestUnit) unit).getParameters().getProperty("exe"));

        String[][] benchmarks = {
            {"java", DUMMY},
            {"cpp", "CppBench"},
            {"dotnet", "NetBench"}};
        for (String[] benchmark : benchmarks)
        {
            String pkg = "com.mileren.framework.tgrid.exec.benchmark." + benchmark[0];
            // Each benchmark package supplies a BenchmarkFactory, and its units are expected to
            // use that package's BenchmarkLauncher; "threads=3" sets the thread count.
            unit = TestSuite.newInstance(descriptor(Class.forName(pkg + ".BenchmarkFactory"),
                    benchmark[1] + " /./bench embedded threads=3")).getTests().get(0);
            assertEquals(pkg + ".BenchmarkLauncher", unit.getConfig().getTestLauncherClassName());
            assertEquals(3, ((BenchmarkUnit) unit).getBenchmarkConfig().getThreads().intValue());
        }
    }

    private List<String> classesOf(String include, String exclude) throws Exception
    {
        // The three lines fix the order of the result; DUMMY's line names a method with
        // "#runTest".
        SuiteDescriptor descriptor = descriptor(PermutationSuiteFactory.class, DUMMY + "#runTest none none",
                JUnitTestWrapper.class.getName() + " none none",
                SimplicityAbstractTest.class.getName() + " none none");
        if (include != null)
            descriptor.setProperty("tgrid-suite-include-package", include);
        if (exclude != null)
            descriptor.setProperty("tgrid-suite-exclude-package", exclude);
        List<String> classes = new ArrayList<String>();
        for (ITestUnit unit : TestSuite.newInstance(descriptor).getTests())
            classes.add(unit.getClassName());
        return classes;
    }

    private SuiteDescriptor descriptor(Class<?> factory, String... permutations) throws Exception
    {
        // Each call writes its lines to a new temporary file.
        return suiteDescriptor(factory, folder.newFile(), folder.getRoot(), permutations);
    }

    private static List<String> lines(TestSuite suite)
    {
        List<String> lines = new ArrayList<String>();
        for (ITestUnit unit : suite.getTests())
            lines.add(unit.toString());
        return lines;
    }
}
