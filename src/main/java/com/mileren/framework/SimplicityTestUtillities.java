/*
 * Static helpers for tests: creating a batch of transactions from a transaction manager,
 * formatting the current time, turning a class name into a resource path, splitting a command line
 * into words, and shifting the machine clock by whole hours. changeClock computes the new time
 * with Date arithmetic and hands it to setTime, which runs the external command named by
 * TIME_SHELL_COMMAND. The other methods stand alone, and the class keeps no mutable state.
 */
package com.mileren.framework;

import com.j_spaces.kernel.log.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;

@Deprecated
public class SimplicityTestUtillities
{
    public static final String PROPERTY_CONTAINER_URL               = "containerURL";
    public static final String UNIQUE_SPACE_NAME_TEMPLATE           = "${UID}";
    public static final String APPEND_MODE                          = "com.gs.test.status.append";
    /**
     * Built from the com.gs.testhome system property when the class loads, so that property has to
     * be set before the class is first used.
     */
    static final String TIME_SHELL_COMMAND = System.getProperty("com.gs.testhome") + "\\bin\\time_shell_cmd.bat";

    /**
     * Returns xtnNumber transactions, each created separately with the same lease; a count of zero
     * gives an empty array. A negative count fails at array creation, which is outside the try, so
     * that exception is not wrapped. If any creation fails, the stack trace is printed and an
     * Exception wrapping the cause is thrown; transactions created before the failure are not
     * returned.
     */
    public static Transaction[] createTransactions(TransactionManager       xtnManager,
                                                   int                      xtnNumber,
                                                   long                     xtnLease,
                                                   Log                      logger)
                                                throws Exception {
        Transaction[]        xtns = new Transaction[xtnNumber];

        if ((logger != null) && (logger.m_maxDetailLevel >= 4) && (logger.m_minSeverityLevel <= 0))
            logger.pr("Create " + xtnNumber + " transaction(s), by transaction manager:" +
                                    xtnManager.getClass().getName(),
                                    4, 0);

        try
        {
            for (int i = 0; i < xtnNumber; i++) {
                Transaction.Created xtnCreated = TransactionFactory.create(xtnManager, xtnLease);
                xtns[i] = xtnCreated.transaction;
            }
        }
        
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new Exception(" Can not create transaction(s) ", ex);
        }

        return xtns;
    }

    /**
     * return the current time in milliseconds as a string
     */
    public static String getCurrDate() {
        Date d = new Date();
        String date = "";
        date = date.concat(String.valueOf(d.getTime()));
        return date;
    }

    public static String getCurrentTime() {
        String date = "";
        Calendar calendar = Calendar.getInstance();

        date = date.concat(" " + Integer.toString(calendar.get(Calendar.MONTH)));
        date = date.concat("/" + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));

        date = date.concat(" " + Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)));
        date = date.concat(":" + Integer.toString(calendar.get(Calendar.MINUTE)));

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM);
        return dateFormat.format(new Date());

    }

    // converts the package part of a class name into a resource path ending with a slash
    public static String getResourcePath(String packagePath) {
        String resourcePath = null;
        resourcePath = "/";
        // For "com.foo.Bar" this keeps "com.foo." and the result is "/com/foo/"; a name without a
        // dot gives just "/".
        resourcePath = resourcePath.concat(packagePath.substring(0, (packagePath).lastIndexOf('.') + 1));
        resourcePath = resourcePath.replace('.', '/');
        return resourcePath;
    }

    /**
     * Splits on spaces only. Runs of spaces give no empty words and tabs are not separators, so "a
     * b" gives {"a","b"} and an empty line gives an empty array.
     */
    public static String[] getLineArguments(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line, " ");
        String[] args = new String[tokenizer.countTokens()];

        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            args[i] = tokenizer.nextToken();
            i++;
        }
        return args;
    }

    private static void setTime(Date dateTime) throws IOException, InterruptedException {
        // Only hours, minutes and seconds are passed, without zero padding, so 9:05:03 becomes
        // "9:5:3".
        String time = dateTime.getHours()+":"+dateTime.getMinutes()+":"+dateTime.getSeconds();
        Process p = Runtime.getRuntime().exec(TIME_SHELL_COMMAND+" "+time);
        try {
            p.waitFor();
        } finally {
            p.getInputStream().close();
            p.getErrorStream().close();
            p.getOutputStream().close();
        }
    }

    /**
     * Modify system clock of the current machnin by hours
     * @param isForward move clock forward
     * @param hours number of hours to move
     * @param logger logger for the change message, may be null
     */
    public static void changeClock(boolean isForward, int hours, Log logger){
        try {
            Date d = new Date();
            String msg = "Current time is: "+d;

            if(isForward) {
                // Date normalises overflow, so 22:00 plus 5 hours becomes 03:00 of the next day;
                // only that time of day reaches setTime.
                d.setHours(d.getHours()+hours);
                msg += ". Changing "+hours+" hours forward. New time is "+d;
            } else {
                d.setHours(d.getHours()-hours);
                msg += ". Changing "+hours+" hours backward. New time is "+d;
            }

            if ((logger != null) && (logger.m_maxDetailLevel >= 4) && (logger.m_minSeverityLevel <= 0))
                logger.pr(msg, 4, 0);

            setTime(d);

        } catch (Exception ex) {
            // Any failure, including one from the external command, is handed to TFAssert.fail.
            TFAssert.fail(ex);
        }
    }
}
