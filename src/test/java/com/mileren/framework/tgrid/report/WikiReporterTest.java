/*
 * Runs a wiki reporter end to end through XMLReporterTest.run and checks everything the run leaves
 * behind: the console summary, the backup and uploaded wiki pages under ReportRoot.ROOT, the one
 * mail caught by an in-process SMTP listener, and the dashboard row. Tests that compare builds
 * first append earlier build rows to the per-suite-version summary history file. Before each test
 * a new listener starts and the mail port system property is set to its port. After each test the
 * listener is closed and the property is put back.
 */
package com.mileren.framework.tgrid.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mileren.tgrid.client.suite.SuiteDescriptor;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class WikiReporterTest
{
    /**
     * Set to the listener's port before each test and restored after it, so the mail a run sends
     * arrives at the listener.
     */
    private static final String MAIL_PORT_PROP = "mail.smtp.port";

    @Rule
    public ReportRoot root = new ReportRoot();

    /**
     * The value the property held before the test, as returned by System.setProperty, or null when
     * it was unset; handed to ReportRoot.restore afterwards.
     */
    private String savedMailPort;
    private SmtpListener smtp;

    @Before
    public void startMailServer() throws Exception
    {
        smtp = new SmtpListener();
        // The listener is created first because its port, picked by the system, is only known once
        // the socket is bound.
        savedMailPort = System.setProperty(MAIL_PORT_PROP, String.valueOf(smtp.getPort()));
    }

    @After
    public void stopMailServer() throws Exception
    {
        // Closing the server socket makes the blocked accept throw, which ends the listener thread
        // before the property is put back.
        smtp.close();
        ReportRoot.restore(MAIL_PORT_PROP, savedMailPort);
    }

    @Test
    public void testRunIsPublishedMailedAndRecorded() throws Exception
    {
        // four earlier builds of the same suite version
        String summaryHistory = ReportRoot.ROOT + "/local-builds/summary-report/regression-report-12.1.wiki";
        // Appends four fully passing rows for builds 32481 to 32484. Together with the build run
        // below, they give five rows, which is exactly the results-in-mail limit set in
        // descriptor.
        for (int build = 32481; build <= 32484; build++)
            TGridHelper.toFile("| (/)|[12.1.0-m1-b" + build + " (rev.r" + build + ")|QA:Nightly Regression 12.1.0-m1-b" + build
                    + "] | 1 | 0 | 0|1 / 0 / 1 | 100%  | 2026-01-01| ||", summaryHistory, true);

        // The reporter prints its summary to System.out, so output is captured and the real stream
        // is restored in finally even when the run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            XMLReporterTest.run(WikiReporter.class, descriptor("12.1.0-m1-b32485", "abc"));
        }
        finally
        {
            System.setOut(out);
        }
        // The descriptor lists three units, but the expected totals count two: one passed and the
        // unit with argument "two" failed.
        assertTrue(printed.toString(), printed.toString().contains("(1 passed, 1 failed, 2 total)\n2. [FAILED] - "
                + XMLReporterTest.DUMMY + " none none two\n"));
        // The failing result is the second one handed to onTestFinished, so its status link
        // carries the 2_ prefix.
        assertTrue(printed.toString(), printed.toString().contains("http://localhost/builds/build_12.1.0-m1-b32485/QA/status/2_"));

        // backups and uploaded pages
        String buildPageTitle = "Nightly Regression 12.1.0-m1-b32485";
        File reportDir = new File(ReportRoot.ROOT, "local-builds/build_12.1.0-m1-b32485/QA/report");
        assertTrue(new File(reportDir, "Regression_Report_12.1.wiki").isFile());
        assertTrue(new File(reportDir, "Nightly_Regression_12.1.0-m1-b32485.wiki").isFile());
        File pages = new File(ReportRoot.ROOT, "wiki/pages/QA");
        String summaryPage = ReportRoot.read(new File(pages, "Regression Report 12.1.wiki"));
        // The new build's row, carrying the descriptor's revision abc, must come before the newest
        // seeded row, so the summary page lists builds newest first.
        assertTrue(summaryPage, summaryPage.indexOf("[12.1.0-m1-b32485 (rev.abc)|QA:" + buildPageTitle + "]")
                < summaryPage.indexOf("[12.1.0-m1-b32484 (rev.r32484)"));
        String buildPage = ReportRoot.read(new File(pages, buildPageTitle + ".wiki"));
        for (String card : new String[] {"Summary", "Status|default=true", "Suite Breakdown", "Suite Configuration", "Warnings"})
            assertTrue(card, buildPage.contains("{card:label=" + card + "}"));
        // the status card compares the run read back from its XML report
        assertTrue(buildPage, buildPage.contains("{card:label=*Failed*}\nh1.Tests that failed\n"));
        assertTrue(buildPage, buildPage.contains("{color:red}java.lang.AssertionError: boom"));
        assertTrue(new File(ReportRoot.ROOT, "wiki/display/QA/" + buildPageTitle).isFile());

        // one mail holding the five newest builds, flagged since the newest did not fully pass
        List<String> mails = smtp.getMails();
        assertEquals(1, mails.size());
        String mail = mails.get(0);
        assertTrue(mail, mail.contains("Subject: Regression Report 12.1 - " + buildPageTitle));
        // Priority 1 is expected here because the newest build has a failed test.
        assertTrue(mail, mail.contains("X-Priority: 1"));
        assertEquals(mail, 5, mail.split("<tr><td>").length - 1);
        assertTrue(mail, mail.contains("<a href=\"http://wiki.example:8090/display/QA/Nightly%20Regression%2012.1.0-m1-b32485\">"));
        assertTrue(mail, mail.contains("12.1.0-m1-b32481"));

        // The row is tab-separated. The build version 12.1.0-m1-b32485 supplies both the 12.1.0
        // and m1 fields, and the tail ends with the page URL under the file-based wiki root, with
        // spaces percent-encoded.
        String row = ReportRoot.read(new File(ReportRoot.ROOT, "dashboard-rows.txt"));
        assertTrue(row, row.startsWith("Nightly Regression\t12.1.0-m1-b32485\t12.1.0\tm1\t"));
        assertTrue(row, row.endsWith("\t2\t1\t1\t1\t0\t0\t" + new File(ReportRoot.ROOT, "wiki").toURI().toString()
                + "display/QA/Nightly%20Regression%2012.1.0-m1-b32485\tnull\ttgrid\n"));
    }

    @Test
    public void testMailIsFlaggedWhenAnEarlierBuildFailed() throws Exception
    {
        String summaryHistory = ReportRoot.ROOT + "/local-builds/summary-report/regression-report-12.1.wiki";
        // Seeds builds 1 to 4, all at 100% except build 2 at 50%. The mail expected below names
        // build 2 and is flagged even though the newest build passes.
        for (int build = 1; build <= 4; build++)
            TGridHelper.toFile("| (/)|[12.1.0-m1-b" + build + " (rev.r" + build + ")|QA:Nightly Regression 12.1.0-m1-b" + build
                    + "] | 1 | 0 | 0|1 / 0 / 1 | " + (build == 2 ? "50" : "100") + "%  | 2026-01-01| ||", summaryHistory, true);
        // the newest build runs its passing test alone
        SuiteDescriptor newest = descriptor("12.1.0-m1-b5", "abc");
        // descriptor has already written the three-unit list to this path. Overwriting it with a
        // single passing unit before run builds the suite leaves the newest build with no failure.
        TGridHelper.toFile(XMLReporterTest.DUMMY + " none none one", ReportRoot.ROOT + "/permutations-12.1.0-m1-b5.txt", false);
        XMLReporterTest.run(WikiReporter.class, newest);

        String mail = smtp.getMails().get(0);
        assertTrue(mail, mail.contains("12.1.0-m1-b2"));
        assertTrue(mail, mail.contains("X-Priority: 1"));
    }

    @Test
    public void testSummaryHistoryKeepsOneRowPerBuildOfTheSuiteVersion() throws Exception
    {
        // Nothing has been seeded, so this build starts an empty history.
        XMLReporterTest.run(WikiReporter.class, descriptor("1.0-b1", "a"));
        // the first build's page has no rows enough to mail, its dashboard row is written all the same
        assertTrue(ReportRoot.read(new File(ReportRoot.ROOT, "dashboard-rows.txt")).startsWith("Nightly Regression\t1.0-b1\t"));
        // The second build has the same Suite-Version, 12.1, so its row goes into the same history
        // file.
        XMLReporterTest.run(WikiReporter.class, descriptor("2.0-b2", "b"));
        SuiteDescriptor otherVersion = descriptor("3.0-b3", "c");
        // Overriding the suite version sends this build's row to a separate 13.0 history file. The
        // expected counts below are two rows for 12.1 and one for 13.0.
        otherVersion.setProperty("Suite-Version", "13.0");
        XMLReporterTest.run(WikiReporter.class, otherVersion);

        List<String> history = TGridHelper.getFileLines(ReportRoot.ROOT + "/local-builds/summary-report/regression-report-12.1.wiki");
        assertEquals(2, history.size());
        // Each run has one passed and one failed test, so 1 of 2 gives 50%, and the row is marked
        // (x).
        assertTrue(history.get(0), history.get(0).startsWith("| (x)|[1.0-b1 (rev.a)|QA:Nightly Regression 1.0-b1] | 1 | 1 | 1|2 / 1 / 3 | 50%  | "));
        assertTrue(history.get(1), history.get(1).startsWith("| (x)|[2.0-b2 (rev.b)|"));
        assertEquals(1, TGridHelper.getFileLines(ReportRoot.ROOT + "/local-builds/summary-report/regression-report-13.0.wiki").size());

        // the page lists the newest build first, the chart plots the oldest first
        String page = ReportRoot.read(new File(ReportRoot.ROOT, "wiki/pages/QA/Regression Report 12.1.wiki"));
        // The history file keeps rows oldest first, while the page shows them in reverse.
        assertTrue(page, page.indexOf(history.get(1)) < page.indexOf(history.get(0)));
        assertTrue(page, page.contains("|| || 1.0-b1 (rev.a)|| 2.0-b2 (rev.b)||\n|| Defects|  1 |  1 |\n|| Total Tests|  1 |  1 |\n"));

        // the second build is compared with the first
        String buildPage = ReportRoot.read(new File(ReportRoot.ROOT, "wiki/pages/QA/Nightly Regression 2.0-b2.wiki"));
        // As seen here, a revision name is the build version with its dash dropped, then a dash
        // and the Git revision: 1.0-b1 with a gives 1.0b1-a. The subtitle runs from the previous
        // build to the current one.
        assertTrue(buildPage, buildPage.contains("|subTitle=Rev.1.0b1-a - Rev.2.0b2-b|"));
    }

    private static SuiteDescriptor descriptor(String buildVersion, String revision) throws Exception
    {
        SuiteDescriptor descriptor = XMLReporterTest.descriptor(buildVersion, revision);
        descriptor.setProperty("SuiteType", "Nightly Regression");
        descriptor.setProperty("Suite-Version", "12.1");
        descriptor.setProperty("Build-FileName", "mileren-suite-bundle-" + buildVersion + ".zip");
        descriptor.setProperty("wiki-server-url", new File(ReportRoot.ROOT, "wiki").toURI().toString());
        descriptor.setProperty("wiki-username", "tgrid@localhost");
        descriptor.setProperty("wiki-space", "QA");
        descriptor.setProperty("mail-host", "127.0.0.1");
        descriptor.setProperty("mail-recipients", "qa@localhost");
        descriptor.setProperty("results-in-mail", "5");
        return descriptor;
    }

    /**
     * An SMTP server on a free port of 127.0.0.1 that takes the mails of one client at a time and
     * keeps each as its text.
     */
    private static class SmtpListener extends Thread
    {
        private final ServerSocket serverSocket;
        private final List<String> mails = new ArrayList<String>();

        SmtpListener() throws Exception
        {
            // Port 0 takes any free port; the backlog is 5 and the socket accepts loopback
            // connections only.
            serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // As a daemon, a thread left blocked in accept does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        int getPort()
        {
            return serverSocket.getLocalPort();
        }

        synchronized List<String> getMails()
        {
            return new ArrayList<String>(mails);
        }

        void close() throws Exception
        {
            serverSocket.close();
            // Waits at most 5 seconds for run to leave its loop after accept fails.
            join(5000);
        }

        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    // The next client is accepted only after talk returns and the socket is
                    // closed, so sessions never overlap.
                    Socket socket = serverSocket.accept();
                    try
                    {
                        talk(socket);
                    }
                    finally
                    {
                        socket.close();
                    }
                }
            }
            catch (Exception closed)
            {
                // the server socket was closed
            }
        }

        private void talk(Socket socket) throws Exception
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            // An SMTP client waits for this 220 greeting before sending its first command.
            out.print("220 localhost\r\n");
            out.flush();
            String line;
            while ((line = in.readLine()) != null)
            {
                // Commands are matched case-insensitively by upper-casing each line.
                String command = line.toUpperCase();
                if (command.startsWith("DATA"))
                {
                    out.print("354 go on\r\n");
                    out.flush();
                    StringBuilder mail = new StringBuilder();
                    // Collects the message lines, with the CRLF that readLine strips replaced by
                    // \n, up to the lone dot that ends DATA.
                    while (!(line = in.readLine()).equals("."))
                        mail.append(line).append('\n');
                    // Locks on the listener, the same monitor getMails holds while copying,
                    // because tests read the list from another thread.
                    synchronized (this)
                    {
                        mails.add(mail.toString());
                    }
                    out.print("250 kept\r\n");
                }
                else if (command.startsWith("QUIT"))
                {
                    out.print("221 bye\r\n");
                    out.flush();
                    return;
                }
                else
                {
                    // Every other command, such as EHLO, MAIL FROM or RCPT TO, gets a plain 250 so
                    // the client carries on.
                    out.print("250 ok\r\n");
                }
                out.flush();
            }
        }
    }
}
