/* Stand-in for the grid test runner host (not served): creates an RMI-exported object in a forked JVM. */
package com.mileren.tgrid.client.executor;

import java.rmi.Remote;
import java.util.List;

/**
 * Creates an instance of a class implementing a {@link Remote} interface in a new JVM and hands
 * back its RMI stub ({@link RemoteAsyncCommandResult#getRemoteStub()}). The class is created
 * through its public no-arg constructor. The forked JVM lives until it is stopped.
 */
public class RemoteJavaCommand<T extends Remote> extends JavaCommand
{
    public RemoteJavaCommand(Class remoteClass, ClassPath classPath)
    {
        this(remoteClass, classPath, new String[0]);
    }

    public RemoteJavaCommand(Class remoteClass, ClassPath classPath, String[] mainArgs)
    {
        super(remoteClass.getName(), classPath, mainArgs);
    }

    @Override
    String getForkMode()
    {
        return ForkedProcess.REMOTE_MODE;
    }

    /**
     * The fork runs on this machine, so its stub is exported on the loopback address unless
     * java.rmi.server.hostname is given (to the fork or to this JVM).
     */
    @Override
    List<String> getDefaultJvmArgs()
    {
        List<String> args = super.getDefaultJvmArgs();
        args.add("-Djava.rmi.server.hostname=" + System.getProperty("java.rmi.server.hostname", "127.0.0.1"));
        return args;
    }
}
