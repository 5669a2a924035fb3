/* Stand-in for the space (data grid) host (not served): string helpers of the space kernel. */
package com.j_spaces.kernel;

import java.io.PrintWriter;
import java.io.StringWriter;

public class JSpaceUtilities
{
    /**
     * Replaces the literal text oldPattern in str with newPattern: every occurrence, or only the
     * first one when replaceAll is false.
     */
    public static String replaceInString(String str, String oldPattern, String newPattern, boolean replaceAll)
    {
        StringBuilder result = new StringBuilder();
        int from = 0;
        int index = str.indexOf(oldPattern);
        while (index != -1)
        {
            result.append(str, from, index).append(newPattern);
            from = index + oldPattern.length();
            if (!replaceAll)
            {
                break;
            }
            index = str.indexOf(oldPattern, from);
        }
        result.append(str.substring(from));
        return result.toString();
    }

    /**
     * The stack trace of the throwable as printed by printStackTrace.
     */
    public static String getStackTrace(Throwable t)
    {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
