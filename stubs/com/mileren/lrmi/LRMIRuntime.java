/* Stand-in for the space (data grid) host (not served): the remoting runtime of this JVM. */
package com.mileren.lrmi;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which processes the spaces of this JVM are cut off from. A space hosted by a disconnected
 * process fails every call made through it until the process is reconnected.
 */
public class LRMIRuntime
{
    private static final LRMIRuntime RUNTIME = new LRMIRuntime();

    private final Set<Long> disconnectedPids = new HashSet<Long>();

    public static LRMIRuntime getRuntime()
    {
        return RUNTIME;
    }

    public synchronized void simulatedDisconnectionByPID(long pid)
    {
        disconnectedPids.add(Long.valueOf(pid));
    }

    public synchronized void simulatedReconnectionByPID(long pid)
    {
        disconnectedPids.remove(Long.valueOf(pid));
    }

    public synchronized boolean isDisconnected(long pid)
    {
        return disconnectedPids.contains(Long.valueOf(pid));
    }
}
