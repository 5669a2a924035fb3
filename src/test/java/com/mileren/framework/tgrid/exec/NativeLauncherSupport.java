package com.mileren.framework.tgrid.exec;

import com.mileren.tgrid.client.launcher.AbstractTestLauncher;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.suite.SuiteDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * What the tests of the C++, .NET and benchmark launchers share: files and scripts of their fake
 * installations, suite descriptors over a permutation file, runs of a unit as the runner does them,
 * and the system properties put back after each test.
 */
public class NativeLauncherSupport
{
    /**
     * A rule that puts back, after each test, the system properties found before it.
     */
    public static TestRule restoringSystemProperties()
    {
        return new ExternalResource()
        {
            private Properties savedProperties;

            @Override
            protected void before()
            {
                savedProperties = (Properties) System.getProperties().clone();
            }

            @Override
            protected void after()
            {
                System.setProperties(savedProperties);
            }
        };
    }

    /**
     * A descriptor for a suite built by the given factory from a permutation file holding the given
     * lines, over the given base build folder.
     */
    public static SuiteDescriptor suiteDescriptor(Class<?> factoryClass, File permutationFile, File baseBuildDir,
            String... permutations) throws IOException
    {
        StringBuilder lines = new StringBuilder();
        for (String permutation : permutations)
            lines.append(permutation).append('\n');
        write(permutationFile, lines.toString());

        SuiteDescriptor descriptor = new SuiteDescriptor();
        descriptor.setProperty(SuiteDescriptor.FACTORY_CLASS, factoryClass.getName());
        descriptor.setProperty(SuiteDescriptor.FACTORY_ARGS, "externalPermutationFile=" + permutationFile.getPath());
        descriptor.setProperty(SuiteDescriptor.BASE_BUILD_DIR, baseBuildDir.getPath());
        descriptor.setProperty(SuiteDescriptor.TEST_TIMEOUT, "30000");
        descriptor.setProperty("Build-Version", "1");
        return descriptor;
    }

    /**
     * Lays out the C++ installation the C++ launchers look for in the build folder: its setenv.sh
     * (linux, gcc), the folder of its programs, bin/linux/gcc, and a results folder for what the
     * fake programs copy. Returns the installation's cpp folder.
     */
    public static File fakeCppInstallation(File buildDir) throws IOException
    {
        File cppDir = new File(buildDir, "mileren-xap/cpp");
        new File(cppDir, "bin/linux/gcc").mkdirs();
        new File(cppDir, "results").mkdirs();
        write(new File(cppDir, "setenv.sh"), "PLATFORM=linux; export PLATFORM\nCOMPILER=gcc; export COMPILER\n");
        return cppDir;
    }

    /**
     * Runs the unit as the runner does, through the launcher its configuration names.
     */
    public static ITestUnitResult launch(ITestUnit unit) throws Exception
    {
        return launch((AbstractTestLauncher) Class.forName(unit.getConfig().getTestLauncherClassName())
                .getDeclaredConstructor().newInstance(), unit);
    }

    /**
     * Runs the unit through the launcher as the runner does (init, setEnv, launch, tearDown) and
     * removes the persistency folder the launcher's set-up made.
     */
    @SuppressWarnings("unchecked")
    public static ITestUnitResult launch(AbstractTestLauncher launcher, ITestUnit unit) throws Exception
    {
        try
        {
            launcher.init(unit);
            launcher.setEnv();
            return launcher.launch();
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
    }

    public static void writeScript(File file, String content) throws IOException
    {
        write(file, content);
        file.setExecutable(true);
    }

    public static void write(File file, String content) throws IOException
    {
        FileWriter writer = new FileWriter(file);
        try
        {
            writer.write(content);
        }
        finally
        {
            writer.close();
        }
    }
}
