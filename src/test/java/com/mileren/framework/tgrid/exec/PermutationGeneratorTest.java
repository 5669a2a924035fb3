/*
 * Scans annotated and JUnit sample classes with PermutationGenerator, checks the permutation lines
 * it produces, then feeds those lines back through a suite descriptor to check which ones become
 * test units. The nested samples cover the cases: a space test with embedded, remote and explicit
 * permutations, a known issue, a bare annotation, JUnit 3 methods and JUnit 4 methods including an
 * ignored one. Commented lines must appear in the generated text but not in the built suite.
 */
package com.mileren.framework.tgrid.exec;

import static org.junit.Assert.assertEquals;

import com.mileren.framework.annotations.SpaceTest;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.client.suite.TestSuite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PermutationGeneratorTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Expands to three lines: one per mode on the default /./qaSpace URL, plus the listed
     * permutation taken as written.
     */
    @SpaceTest(embedded = true, remote = true, permutations = {"jini://*/*/qaSpace?groups=g remote"})
    public static class SpaceSample
    {
    }

    /**
     * A knownIssue puts its text between hashes in front of the line, so the line is commented.
     */
    @SpaceTest(embedded = true, knownIssue = "GS-1234")
    public static class KnownIssueSample
    {
    }

    /**
     * With no modes set, the expected line is the class name followed by a single space.
     */
    @SpaceTest
    public static class PlainSample
    {
    }

    /**
     * Only testOne becomes a "#testOne" line; helper does not, so JUnit 3 methods are picked by
     * their test prefix.
     */
    public static class JUnit3Sample extends TestCase
    {
        public void testOne()
        {
        }

        public void helper()
        {
        }
    }

    public static class JUnit4Sample
    {
        @Test
        public void runs()
        {
        }

        @Ignore("flaky")
        @Test
        public void skipped()
        {
        }
    }

    @Test
    public void testGeneratedLinesBuildTheSuite() throws Exception
    {
        PermutationGenerator generator = new PermutationGenerator();
        generator.scanClass(SpaceSample.class);
        generator.scanClass(KnownIssueSample.class);
        generator.scanClass(PlainSample.class);
        generator.scanClass(JUnit3Sample.class);
        generator.scanClass(JUnit4Sample.class);

        String space = SpaceSample.class.getName();
        String junit4 = JUnit4Sample.class.getName();
        // These six lines are the ones that must turn into test units.
        Set<String> tests = new TreeSet<String>(Arrays.asList(
                space + " /./qaSpace embedded",
                space + " /./qaSpace remote",
                space + " jini://*/*/qaSpace?groups=g remote",
                PlainSample.class.getName() + " ",
                JUnit3Sample.class.getName() + "#testOne",
                junit4 + "#runs"));
        // The generated text holds the same lines plus the two commented ones.
        Set<String> lines = new TreeSet<String>(tests);
        lines.add("#GS-1234#" + KnownIssueSample.class.getName() + " /./qaSpace embedded");
        lines.add("#flaky#" + junit4 + "#skipped");
        String data = generator.getData().toString();
        // Comparing as sorted sets ignores the order the generator writes in, and would hide
        // duplicate lines.
        assertEquals(lines, new TreeSet<String>(Arrays.asList(data.split(System.getProperty("line.separator")))));

        File permutations = folder.newFile("permutations.txt");
        FileWriter writer = new FileWriter(permutations);
        writer.write(data);
        writer.close();

        Properties descriptor = new Properties();
        descriptor.setProperty(SuiteDescriptor.FACTORY_CLASS, PermutationSuiteFactory.class.getName());
        // The factory reads the permutations written above through its externalPermutationFile
        // argument.
        descriptor.setProperty(SuiteDescriptor.FACTORY_ARGS, "externalPermutationFile=" + permutations.getPath());
        descriptor.setProperty(SuiteDescriptor.BASE_BUILD_DIR, folder.getRoot().getPath());
        File descriptorFile = folder.newFile("suite.properties");
        FileOutputStream out = new FileOutputStream(descriptorFile);
        descriptor.store(out, null);
        out.close();

        // the commented lines are left out of the suite
        Set<String> built = new TreeSet<String>();
        for (ITestUnit unit : TestSuite.newInstance(descriptorFile.getPath()).getTests())
            built.add(((PermutationTestUnit) unit).getPermutation().getPermutationString());
        assertEquals(tests, built);
    }
}
