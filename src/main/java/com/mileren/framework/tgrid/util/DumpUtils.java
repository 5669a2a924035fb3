package com.mileren.framework.tgrid.util;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Thread and heap dumps of the current JVM.
 */
public class DumpUtils
{
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    private DumpUtils()
    {
    }

    /**
     * Returns the full stack of every live thread of this JVM, headed by the given title.
     */
    public static String dumpThreads(String title)
    {
        StringBuilder dump = new StringBuilder();
        dump.append("Thread dump [").append(title).append("] at ").append(new Date()).append("\n");

        // A snapshot: threads started afterwards are missing, and the order is the map's, not by
        // id.
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet())
        {
            Thread thread = entry.getKey();
            dump.append("\n\"").append(thread.getName()).append("\"");
            if (thread.isDaemon())
            {
                dump.append(" daemon");
            }
            dump.append(" prio=").append(thread.getPriority())
                .append(" id=").append(thread.getId())
                .append(" ").append(thread.getState())
                .append("\n");
            for (StackTraceElement element : entry.getValue())
            {
                dump.append("\tat ").append(element).append("\n");
            }
        }
        return dump.toString();
    }

    /**
     * Writes a heap dump of the live objects of this JVM into dir, as
     * "&lt;name&gt;-&lt;yyyyMMdd-HHmmss&gt;.hprof" (characters not fit for a file name become '_'),
     * and returns the path of the dump file.
     */
    public static String dumpMemoryHeap(String name, String dir)
    {
        // Stamped to the second: two dumps of one name in the same second get one file name, and
        // dumpHeap throws IOException when the file exists.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        // E.g. "my test/1" becomes "my_test_1".
        String fileName = name.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + stamp + ".hprof";
        File dumpFile = new File(dir, fileName);
        try
        {
            // A proxy to this JVM's HotSpot diagnostic bean; only HotSpot-based JVMs provide it.
            HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(
                    ManagementFactory.getPlatformMBeanServer(), HOTSPOT_BEAN_NAME,
                    HotSpotDiagnosticMXBean.class);
            bean.dumpHeap(dumpFile.getPath(), true);
        }
        catch (IOException e)
        {
            // Rethrown unchecked, with the dump path in the message.
            throw new RuntimeException("Failed to write heap dump to " + dumpFile, e);
        }
        return dumpFile.getPath();
    }
}
