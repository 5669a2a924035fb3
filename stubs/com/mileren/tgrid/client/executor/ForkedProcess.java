/* Stand-in for the grid test runner host (not served): the main a forked JVM starts with. */
package com.mileren.tgrid.client.executor;

import com.mileren.tgrid.exception.ForkProcessException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Base64;

/**
 * Runs in a JVM forked by {@link Executor}: <code>ForkedProcess main|remote &lt;class&gt; [args]</code>.
 * <ul>
 * <li>main: calls the class's main method, then reports that it returned;</li>
 * <li>remote: creates the class (public no-arg constructor), exports it over RMI and reports its
 * serialized stub.</li>
 * </ul>
 * Reports are single marker lines on standard output, which the parent reads and keeps out of the
 * process output. On failure a {@link ForkProcessException} trace is printed and the JVM exits.
 */
public class ForkedProcess
{
    static final String MAIN_MODE = "main";
    static final String REMOTE_MODE = "remote";

    static final String MARKER_PREFIX = "#tgrid-fork:";
    static final String RETURNED = "returned";
    static final String FAILED = "failed";
    static final String STUB = "stub:";

    /**
     * Keeps the exported object reachable for the life of the JVM.
     */
    private static Remote remoteObject;

    public static void main(String[] args)
    {
        // kept, so the markers reach the parent even if the class replaces System.out
        PrintStream out = System.out;
        String mode = args[0];
        String className = args[1];
        String[] classArgs = Arrays.copyOfRange(args, 2, args.length);
        try
        {
            Class<?> clazz = Class.forName(className);
            if (REMOTE_MODE.equals(mode))
            {
                remoteObject = (Remote) clazz.getConstructor().newInstance();
                Remote stub = UnicastRemoteObject.exportObject(remoteObject, 0);
                out.println(MARKER_PREFIX + STUB + encode(stub));
            }
            else
            {
                clazz.getMethod("main", String[].class).invoke(null, (Object) classArgs);
                out.println(MARKER_PREFIX + RETURNED);
            }
            out.flush();
        }
        catch (Throwable th)
        {
            if (th instanceof InvocationTargetException)
                th = th.getCause();
            new ForkProcessException("Forked process failed to run [" + className + "] in mode [" + mode + "]", th)
                    .printStackTrace(out);
            out.println(MARKER_PREFIX + FAILED);
            out.flush();
            System.exit(1);
        }
    }

    private static String encode(Object obj) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
