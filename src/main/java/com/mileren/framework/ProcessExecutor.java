package com.mileren.framework;

import com.j_spaces.kernel.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *         This class executes java processes launched from this VM
 */
@Deprecated
public class ProcessExecutor
{
    /**
     * Static, so the process names are shared by every executor in the VM; Hashtable gives
     * per-call synchronization.
     */
    private static Map<String, Process> mProcesses = new Hashtable<String, Process>();

    private final Log log;

    /**
     * No core threads: a launch runs on a pool thread that ends as soon as the queue is empty, so
     * no thread outlives its launches.
     */
    private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public ProcessExecutor(Log log)
    {
        this.log = log;
    }

    public ProcessExecutor()
    {
        this.log = null;
    }

    public interface ProcessCapabilities
    {
        void load() throws Exception;

        void kill() throws Exception;
    }

    public void killProcess(String prName) throws InterruptedException
    {
        // Removed before destroying, so the name can be reused even when waitFor is interrupted.
        Process proc = mProcesses.remove(prName);
        if (proc != null)
        {
            proc.destroy();
            // Blocks until the process exits.
            proc.waitFor();
            System.out.println("Process destroyed");
        }
        else
            throw new RuntimeException("Unrecognized Process");
    }

    public void killAllProcess() throws InterruptedException
    {
        for (Iterator iter = mProcesses.values().iterator(); iter.hasNext();)
        {
            Process proc = (Process) iter.next();
            // Removing through the iterator keeps the traversal valid.
            iter.remove();
            proc.destroy();
            proc.waitFor();

        }
    }

    /**
     * <p>
     * Build Process command from <b>processName</b> and commandline parameters.
     * </p>
     * <p>
     * The <b>debug</b> argument determines if remote debugging JVM options
     * are prepended to the command.
     * </p>
     *
     * @param processName
     *        the name of the class that will be executed with provided <i>args</i>.
     * @param args
     *        the commandline arguments.
     * @param debug
     *        whether to add remote debugging options.
     * @return a String representing Process command.
     */
    public static String buildProcessCommand(String processName, String args, boolean debug)
    {
        StringBuilder sb = new StringBuilder();

        if (debug)
            sb.append("-Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=y,address=8000 ");

        sb.append(buildJVMProperty("com.gs.jini_lus.groups"));

        sb.append(buildJVMProperty("java.security.policy"));

        sb.append(buildJVMProperty("java.util.logging.config.file"));

        sb.append(buildJVMProperty("puid"));

        // Properties are placed before the class name so the JVM treats them as options.
        sb.append(processName).append(" ").append(args);

        return sb.toString();
    }

    /**
     * Build JVM system property argument if exists from the JVM.
     * 
     * @param property
     *        the property name.
     * @return the property value otherwise an empty String.
     */
    private static String buildJVMProperty(String property)
    {
        String prop = System.getProperty(property);
        if (prop == null)
        {
            return "";
        }
        return "-D" + property + "=" + System.getProperty(property) + " ";
    }

    public void runProcess(String cmd) throws Exception
    {
        // The command also serves as the process name.
        runProcess(cmd, cmd);
    }

    public void runProcess(String prName, String cmd) throws Exception
    {
        // The check and the registration, which the runnable makes, run under one lock shared by
        // every executor, and the caller waits for the launch: a second call with a running
        // process's name is refused, and a failed launch is thrown here, wrapped in an
        // ExecutionException.
        synchronized (ProcessExecutor.class)
        {
            if (isAlive(prName))
            {
                throw new IllegalStateException("Unique violation of process name. Process [" + prName + "] is running.");
            }

            ProcessDetails pd = new ProcessDetails();
            pd.setPrName(prName);
            pd.setUrl(cmd);

            ProcessRunnable pr = new ProcessRunnable(pd);
            threadPool.submit(pr).get();
        }
    }

    public boolean isAlive(String prName) throws Exception
    {
        // A process that exited on its own stays registered, but is not alive.
        Process pr = mProcesses.get(prName);
        return pr != null && pr.isAlive();
    }

    public InputStream getErrorStream(String prName)
    {
        Process pr = mProcesses.get(prName);
        if (pr == null)
            throw new RuntimeException("Unrecognized Process");
        return pr.getErrorStream();
    }

    public InputStream getInputStream(String prName)
    {
        Process pr = mProcesses.get(prName);
        if (pr == null)
            throw new RuntimeException("Unrecognized Process");
        return pr.getInputStream();
    }

    class ProcessRunnable implements Runnable
    {
        String url = null;
        ProcessDetails pd = null;

        private ProcessRunnable(ProcessDetails pd)
        {
            this.pd = pd;
        }

        public void run()
        {
            Process pr = null;
            try
            {
                String classpath = System.getProperty("java.class.path");
                // The child inherits this VM's classpath as one argument, so paths with spaces
                // stay whole; the rest of the command is split on whitespace.
                String prefix = "java -Xmx512m -classpath " + classpath + " ";

                String command = prefix + pd.getUrl();

                System.out.println("exec command=" + command);

                List<String> arguments = new ArrayList<String>(Arrays.asList("java", "-Xmx512m", "-classpath", classpath));
                arguments.addAll(Arrays.asList(pd.getUrl().trim().split("\\s+")));
                pr = Runtime.getRuntime().exec(arguments.toArray(new String[arguments.size()]), null);
            }
            catch (IOException e)
            {
                throw new RuntimeException("Exception while trying to execute process", e);
            }

            // Registered only after exec succeeds; an exec failure is thrown to runProcess's caller.
            mProcesses.put(pd.getPrName(), pr);

            InputStream stdError = pr.getErrorStream();
            InputStream stdInput = pr.getInputStream();
            // Both streams are drained so the child does not block on full output buffers.
            Thread err = new Thread(new OutReader(stdError));
            Thread out = new Thread(new OutReader(stdInput));
            out.start();
            err.start();
        }
    }

    class ProcessDetails
    {
        private String prName = null;
        private String url = null;

        public String getPrName()
        {
            return prName;
        }

        public void setPrName(String prName)
        {
            this.prName = prName;
        }

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

    }

    class OutReader implements Runnable
    {
        InputStream is;

        private OutReader(InputStream is)
        {
            this.is = is;
        }

        public void run()
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String temp = null;
                // Runs until the child closes the stream, normally when it exits.
                while ((temp = in.readLine()) != null)
                {
                    if (log == null)
                    {
                        System.out.println(temp);
                    }
                    else
                    {
                        // Routed to the log when one was given, otherwise printed to stdout.
                        log.pr(temp, 4, 0);
                    }
                }
                is.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
