/* Stand-in for the grid test runner host (not served): dumps asked of a (possibly forked) JVM. */
package com.mileren.tgrid.client.executor;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Implemented by objects that can dump the state of the JVM they live in, typically objects of a
 * forked JVM reached through an RMI stub.
 */
public interface IRemoteDumpProvider extends Remote
{
    /**
     * Logs a dump of the JVM's threads.
     */
    void generateDump() throws RemoteException;

    /**
     * Writes a heap dump of the JVM into <code>testDirPath</code>.
     */
    void generateHeapDump(String spaceName, String testDirPath) throws RemoteException;
}
