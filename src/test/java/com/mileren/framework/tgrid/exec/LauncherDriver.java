/*
 * Gives the tests three entry points that all reach one private run: a permutation line with the
 * default launcher, a permutation line with a given launcher, or a unit whose configuration names
 * the launcher class. A permutation line is parsed into a class name and test arguments, which are
 * wrapped in a configuration that also carries the test folder.
 */
package com.mileren.framework.tgrid.exec;

import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.TestResult;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Runs a test unit through a launcher the way the runner does: init, setEnv, launch and, whatever
 * happened before, tearDown; a failing set-up is the test's failure. Then it restores the system
 * properties the run set and removes the launcher's persistency folder.
 */
public class LauncherDriver
{
    public static ITestUnitResult<PermutationTestUnit> run(String permutationLine, File testDir) throws Exception
    {
        return run(new PermutationLauncher(), permutationLine, testDir);
    }

    public static ITestUnitResult<PermutationTestUnit> run(PermutationLauncher launcher, String permutationLine, File testDir)
            throws Exception
    {
        Permutation permutation = new Permutation(permutationLine);
        // Every configuration field except the test arguments and the empty string stays null; the
        // test folder is set on the next line.
        TestUnitConfiguration config = new TestUnitConfiguration(null, null, null, "", null, null, null, null,
                permutation.getTestArgs());
        config.setTestDirPath(testDir.getPath());
        return run(launcher, new PermutationTestUnit(permutation.getTestClassName(), config, permutation));
    }

    /**
     * Runs the unit through the launcher its configuration names.
     */
    public static ITestUnitResult<PermutationTestUnit> run(ITestUnit unit) throws Exception
    {
        // The named class needs a no-argument constructor and must be a PermutationLauncher, or
        // the cast fails.
        return run((PermutationLauncher) Class.forName(unit.getConfig().getTestLauncherClassName())
                .getDeclaredConstructor().newInstance(), (PermutationTestUnit) unit);
    }

    private static ITestUnitResult<PermutationTestUnit> run(PermutationLauncher launcher, PermutationTestUnit testUnit)
            throws Exception
    {
        // The snapshot is a separate table, so properties set during the run do not reach it.
        Properties systemProperties = (Properties) System.getProperties().clone();
        // This property is set after the snapshot is taken, so finally undoes it along with the
        // rest.
        System.setProperty("tgrid.enabled", "true");
        try
        {
            launcher.init(testUnit);
            launcher.setEnv();
            return launcher.launch();
        }
        catch (Exception e)
        {
            TestResult<PermutationTestUnit> result = new TestResult<PermutationTestUnit>(testUnit);
            result.setException(e);
            return result;
        }
        finally
        {
            launcher.tearDown();
            System.setProperties(systemProperties);
            // The persistency folder is held in a private field, so it is read by reflection; a
            // null value means there is nothing to delete.
            Field persistency = PermutationLauncher.class.getDeclaredField("spacePersistency");
            persistency.setAccessible(true);
            delete((File) persistency.get(launcher));
        }
    }

    private static void delete(File file)
    {
        if (file == null)
            return;
        // listFiles returns null for a plain file or a missing path, which is where the recursion
        // stops.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                delete(child);
        }
        // Children are deleted first because File.delete removes only empty folders; its result is
        // ignored.
        file.delete();
    }
}
