/* Stand-in for the grid test runner host (not served): string, file and time helpers of the runner. */
package com.mileren.tgrid.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TGridHelper
{
    /**
     * System property naming the runner's root folder; the working directory when unset.
     */
    public static final String ROOT_DIR_PROP = "tgrid.root.dir";

    /**
     * @return a modifiable list of the tokens of <code>str</code>; empty for a null string
     */
    public static List<String> tokenize(String str, String delimiters)
    {
        return tokenize(str, delimiters, false);
    }

    /**
     * Splits like {@link StringTokenizer}: empty tokens are dropped, and with
     * <code>returnDelims</code> each delimiter is a token of its own.
     */
    public static List<String> tokenize(String str, String delimiters, boolean returnDelims)
    {
        List<String> tokens = new ArrayList<String>();
        if (str == null)
            return tokens;
        StringTokenizer tokenizer = new StringTokenizer(str, delimiters, returnDelims);
        while (tokenizer.hasMoreTokens())
            tokens.add(tokenizer.nextToken());
        return tokens;
    }

    public static boolean isEmptyString(String str)
    {
        return str == null || str.trim().length() == 0;
    }

    /**
     * @return the text with &amp;, &lt;, &gt; and the double quote escaped for XML and HTML
     */
    public static String escapeXml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static boolean isUnixOS()
    {
        return File.separatorChar == '/';
    }

    /**
     * @return the package part of a class name, "a.b" for "a.b.C"; empty for a name without package
     */
    public static String stripPackageName(String className)
    {
        int pos = className.lastIndexOf('.');
        return pos == -1 ? "" : className.substring(0, pos);
    }

    /**
     * @return the simple part of a class name, "C" for "a.b.C"
     */
    public static String stripSimpleName(String className)
    {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public static String getStackTrace(Throwable th)
    {
        StringWriter writer = new StringWriter();
        th.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    /**
     * Cuts the stack trace of <code>th</code> after the first frame of the given method, dropping
     * the frames of the callers below it (runner, reflection). Left as it is when no frame matches.
     */
    public static void stripStackTrace(Throwable th, String className, String methodName)
    {
        StackTraceElement[] trace = th.getStackTrace();
        for (int i = 0; i < trace.length; i++)
        {
            if (trace[i].getClassName().equals(className) && trace[i].getMethodName().equals(methodName))
            {
                StackTraceElement[] stripped = new StackTraceElement[i + 1];
                System.arraycopy(trace, 0, stripped, 0, i + 1);
                th.setStackTrace(stripped);
                return;
            }
        }
    }

    /**
     * Writes <code>content</code> as a line (a line separator is added when it does not end with
     * one), creating missing parent folders.
     */
    public static void toFile(String content, String fileName, boolean append) throws IOException
    {
        File file = new File(fileName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        FileWriter writer = new FileWriter(file, append);
        try
        {
            writer.write(content);
            if (!content.endsWith("\n"))
                writer.write(System.lineSeparator());
        }
        finally
        {
            writer.close();
        }
    }

    public static List<String> getFileLines(String fileName) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
        }
        finally
        {
            reader.close();
        }
        return lines;
    }

    /**
     * @return the folder the runner keeps its builds and reports under
     */
    public static String getTGridRootDir()
    {
        return System.getProperty(ROOT_DIR_PROP, System.getProperty("user.dir"));
    }

    /**
     * @return the jar or folder the class was loaded from
     */
    public static String getClassLocation(Class<?> clazz)
    {
        try
        {
            return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("No code location for class: " + clazz.getName(), e);
        }
    }

    /**
     * @return a duration as a clock, e.g. 3723000 ms gives "01:02:03"
     */
    public static String clockFormat(long millis)
    {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * @return a duration in words, e.g. 3723000 ms gives "1h 2m 3s"
     */
    public static String timeFormat(long millis)
    {
        long seconds = millis / 1000;
        StringBuilder sb = new StringBuilder();
        if (seconds >= 3600)
            sb.append(seconds / 3600).append("h ");
        if (seconds >= 60)
            sb.append((seconds / 60) % 60).append("m ");
        sb.append(seconds % 60).append("s");
        return sb.toString();
    }
}
