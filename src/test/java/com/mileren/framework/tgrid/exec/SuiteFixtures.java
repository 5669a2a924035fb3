package com.mileren.framework.tgrid.exec;

import com.mileren.tgrid.client.suite.SuiteDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * What the suites of the tests are built from and run against: suite descriptors over a permutation
 * file, the fake C++ installation, files and scripts.
 */
public class SuiteFixtures
{
    /**
     * A descriptor for a suite built by the given factory from a permutation file holding the given
     * lines, over the given base build folder.
     */
    public static SuiteDescriptor suiteDescriptor(Class<?> factoryClass, File permutationFile, File baseBuildDir,
            String... permutations) throws IOException
    {
        // Each permutation is written on its own line, ended by a newline; with no permutations
        // the file is left empty.
        StringBuilder lines = new StringBuilder();
        for (String permutation : permutations)
            lines.append(permutation).append('\n');
        write(permutationFile, lines.toString());

        SuiteDescriptor descriptor = new SuiteDescriptor();
        descriptor.setProperty(SuiteDescriptor.FACTORY_CLASS, factoryClass.getName());
        // The factory reads its permutation lines from this file, named by path in a single
        // key=value factory argument.
        descriptor.setProperty(SuiteDescriptor.FACTORY_ARGS, "externalPermutationFile=" + permutationFile.getPath());
        descriptor.setProperty(SuiteDescriptor.BASE_BUILD_DIR, baseBuildDir.getPath());
        descriptor.setProperty(SuiteDescriptor.TEST_TIMEOUT, "30000");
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
        // mkdirs also creates the cpp folder and every missing parent, so no separate call is
        // needed for them.
        new File(cppDir, "bin/linux/gcc").mkdirs();
        new File(cppDir, "results").mkdirs();
        write(new File(cppDir, "setenv.sh"), "PLATFORM=linux; export PLATFORM\nCOMPILER=gcc; export COMPILER\n");
        return cppDir;
    }

    public static void writeScript(File file, String content) throws IOException
    {
        write(file, content);
        // The launchers start these scripts directly, which needs the executable bit.
        file.setExecutable(true);
    }

    public static void write(File file, String content) throws IOException
    {
        // The writer is closed in finally so the content reaches the file before any launcher
        // reads it, even when the write fails.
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
