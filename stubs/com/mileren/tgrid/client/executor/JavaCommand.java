/* Stand-in for the grid test runner host (not served): runs a Java main in a forked JVM. */
package com.mileren.tgrid.client.executor;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the main method of a class in a new JVM: the <code>java</code> of this JVM, the given class
 * path and this JVM's <code>java.security.policy</code> when set (a policy given among the added
 * arguments comes later and wins). The main is started through {@link ForkedProcess}, which tells
 * the parent when the main has returned or failed.
 */
public class JavaCommand extends Command
{
    private final String mainClassName;
    private final ClassPath classPath;
    private final List<String> jvmArgs = new ArrayList<String>();
    private final List<String> mainArgs = new ArrayList<String>();

    public JavaCommand(String mainClassName, ClassPath classPath, String[] mainArgs)
    {
        super(mainClassName);
        this.mainClassName = mainClassName;
        this.classPath = classPath;
        addMainArgs(mainArgs);
    }

    /**
     * Adds JVM arguments; several may be given separated by spaces. Null or empty adds nothing.
     */
    public void addJVMArg(String args)
    {
        jvmArgs.addAll(TGridHelper.tokenize(args, " \t"));
    }

    /**
     * Adds system properties given as "-Dk=v" (or "k=v") separated by spaces. Null adds nothing.
     */
    public void addSystemProperties(String properties)
    {
        for (String property : TGridHelper.tokenize(properties, " \t"))
            jvmArgs.add(property.startsWith("-D") ? property : "-D" + property);
    }

    /**
     * Adds -Dkey=value; nothing when the value is null.
     */
    public void addSystemPropParameter(String key, String value)
    {
        if (value != null)
            jvmArgs.add("-D" + key + "=" + value);
    }

    public void addMainArgs(String... args)
    {
        mainArgs.addAll(Arrays.asList(args));
    }

    /**
     * @return the mode {@link ForkedProcess} runs the class in
     */
    String getForkMode()
    {
        return ForkedProcess.MAIN_MODE;
    }

    /**
     * JVM arguments the fork needs, put before the ones added.
     */
    List<String> getDefaultJvmArgs()
    {
        List<String> args = new ArrayList<String>();
        String policy = System.getProperty("java.security.policy");
        if (policy != null)
            args.add("-Djava.security.policy=" + policy);
        return args;
    }

    @Override
    public List<String> getCommandLine()
    {
        List<String> line = new ArrayList<String>();
        line.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        line.addAll(getDefaultJvmArgs());
        line.addAll(jvmArgs);
        line.add("-cp");
        line.add(buildClassPath());
        line.add(ForkedProcess.class.getName());
        line.add(getForkMode());
        line.add(mainClassName);
        line.addAll(mainArgs);
        return line;
    }

    /**
     * The given entries, plus the location of {@link ForkedProcess} when they miss it.
     */
    private String buildClassPath()
    {
        String path = classPath.toString();
        String bootLocation = TGridHelper.getClassLocation(ForkedProcess.class);
        for (String entry : TGridHelper.tokenize(path, File.pathSeparator))
        {
            if (new File(entry).getAbsolutePath().equals(bootLocation))
                return path;
        }
        return path + File.pathSeparator + bootLocation;
    }
}
