/* Stand-in for the space (data grid) host (not served): describes the running JVM and its host. */
package com.mileren.admin.cli;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RuntimeInfo
{
    /**
     * A few lines on the host, operating system, Java runtime, memory and class path of this JVM.
     */
    public static String getEnvironmentInfo()
    {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        Runtime memory = Runtime.getRuntime();
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            host = "unknown";
        }
        StringBuilder info = new StringBuilder();
        info.append("Host: ").append(host).append("\n");
        info.append("Process: ").append(runtime.getName()).append("\n");
        info.append("OS: ").append(System.getProperty("os.name")).append(" ")
                .append(System.getProperty("os.version")).append(" (")
                .append(System.getProperty("os.arch")).append("), ")
                .append(memory.availableProcessors()).append(" processors\n");
        info.append("Java: ").append(System.getProperty("java.version")).append(" ")
                .append(System.getProperty("java.vendor")).append(", ")
                .append(runtime.getVmName()).append(" ").append(runtime.getVmVersion()).append("\n");
        info.append("Memory: max ").append(memory.maxMemory() / (1024 * 1024)).append(" MB, total ")
                .append(memory.totalMemory() / (1024 * 1024)).append(" MB, free ")
                .append(memory.freeMemory() / (1024 * 1024)).append(" MB\n");
        info.append("JVM arguments: ").append(runtime.getInputArguments()).append("\n");
        info.append("Class path: ").append(System.getProperty("java.class.path"));
        return info.toString();
    }
}
