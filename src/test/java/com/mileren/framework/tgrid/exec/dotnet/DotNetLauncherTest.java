package com.mileren.framework.tgrid.exec.dotnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.mileren.framework.tgrid.exec.PermutationLauncherTest.assertFailed;
import static com.mileren.framework.tgrid.exec.SuiteFixtures.writeScript;

import com.mileren.framework.tgrid.exec.LauncherDriver;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs .NET permutations through {@link DotNetLauncher} as the runner does (init, setEnv, launch,
 * tearDown). The units are built by {@link DotNetSuiteFactory}; a suite would leave them out here
 * since they need Windows. The XAP.NET QA console is a shell script in a fake build folder that
 * writes TestResult.xml into the permutation folder.
 */
public class DotNetLauncherTest
{
    /**
     * The test name is the second argument. Arguments are echoed to stdout, which the launcher
     * saves to output.txt. A name containing Failing gets an exception, Silent gets no result
     * file, and any other name passes.
     */
    private static final String CONSOLE_SCRIPT = "#!/bin/sh\n"
            + "# args: RunTest, test name, space url, mode, test args\n"
            + "echo \"$@\"\n"
            + "case \"$2\" in\n"
            + "  *Failing*) echo '<TestResult><exception>Expected 3 but was 4</exception></TestResult>' > TestResult.xml ;;\n"
            + "  *Silent*) ;;\n"
            + "  *) echo \"<TestResult><test>$2</test></TestResult>\" > TestResult.xml ;;\n"
            + "esac\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts launches so that each unit gets its own test folder.
     */
    private int units;

    @Test
    public void runsQaConsoleOfTheBuildAndReadsTestResult() throws Exception
    {
        File buildDir = newBuild("9.0.1", true);

        ITestUnitResult passed = launch(buildDir, "Passing.Test none none arg1");
        assertTrue(passed.getException(), passed.isPassed());
        String output = new String(Files.readAllBytes(new File(testDir(passed), "output.txt").toPath()));
        // The space url "none" is passed through as is, while the mode comes out in upper case.
        assertTrue(output, output.contains("RunTest Passing.Test none NONE arg1"));

        ITestUnitResult failed = launch(buildDir, "Failing.Test /./dotNetLauncherTest embedded");
        assertFalse(failed.isPassed());
        assertTrue(failed.getException(), failed.getException().startsWith(
                DotNetTestException.class.getName() + ": Expected 3 but was 4"));
    }

    @Test
    public void failsWithoutRunnerBuildFolderOrResultFile() throws Exception
    {
        // The console runs but writes no TestResult.xml.
        ITestUnitResult noResult = launch(newBuild("9.0.1", true), "Silent.Test none none");
        assertFailed("Permutation result file does not exist: ", noResult);

        // The build folder exists, but it holds no console.
        ITestUnitResult noRunner = launch(newBuild("9.0.2", false), "Passing.Test none none");
        assertFailed("Unable to find XAP.NET test runner: ", noRunner);

        // Two folders share the build prefix, so the launcher can't pick one.
        File twoBuilds = newBuild("9.0.3", true);
        new File(twoBuilds, "MileRen-XAP.NET-Premium-9.0.4").mkdirs();
        assertFailed("contains multiple sub folders starting with 'MileRen-XAP.NET-Premium-'",
                launch(twoBuilds, "Passing.Test none none"));

        // An empty base folder has no build at all.
        assertFailed("Could not find sub folders starting with 'MileRen-XAP.NET-Premium-'",
                launch(tmp.newFolder(), "Passing.Test none none"));
    }

    /**
     * A base build folder holding one XAP.NET build, with or without the QA console.
     */
    private File newBuild(String version, boolean withConsole) throws IOException
    {
        File baseBuildDir = tmp.newFolder();
        // The launcher looks for exactly one folder with this prefix under the base build folder;
        // the console sits under "NET v4.0/qa/bin", space included.
        File binDir = new File(baseBuildDir, "MileRen-XAP.NET-Premium-" + version + "/NET v4.0/qa/bin");
        binDir.mkdirs();
        if (withConsole)
            writeScript(new File(binDir, "XapNetQaConsole.exe"), CONSOLE_SCRIPT);
        return baseBuildDir;
    }

    private static File testDir(ITestUnitResult result)
    {
        return new File(result.getTestUnit().getConfig().getTestDirPath());
    }

    /**
     * Builds the unit as the factory does for a permutation line and runs it as the runner does;
     * the persistency folder the launcher's set-up made is removed.
     */
    private ITestUnitResult launch(File baseBuildDir, String permutationLine) throws Exception
    {
        // Only the launcher class is given; base folder and timeout are set next, and the rest is
        // left empty.
        TestUnitConfiguration defaults = new TestUnitConfiguration(DotNetLauncher.class.getName(), null, null, "", null, null, null, null, null);
        defaults.setBaseBuildDir(baseBuildDir.getPath());
        defaults.setTimeout(30000);
        DotNetSuiteFactory<DotNetTestUnit> factory = new DotNetSuiteFactory<DotNetTestUnit>();
        Permutation permutation = new Permutation(permutationLine);
        TestUnitConfiguration config = factory.buildTestUnitConfiguration(permutation, defaults);
        // A distinct folder for each launch, so output.txt and TestResult.xml from one run are
        // never read by another.
        config.setTestDirPath(new File(baseBuildDir, "QA/status/" + (++units)).getPath());
        DotNetTestUnit unit = factory.buildTestUnit(permutation, config);

        return LauncherDriver.run(unit);
    }
}
