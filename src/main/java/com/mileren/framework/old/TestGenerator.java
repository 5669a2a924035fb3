/*
 * Runs a test-suite pass at construction time: the constructor registers a JVM shutdown hook,
 * reads mail settings from system properties, then walks the suite reader line by line. Before the
 * first line is read, createResultFiles fixes the passed and failed files under the status path
 * and, unless appending, writes a host and environment header to each. appendResult and its two
 * wrappers add lines to those files. When mail is on, the failed file goes out as an attachment
 * after the loop and after an exception, and again from the shutdown hook if the result collector
 * holds any entries.
 */
package com.mileren.framework.old;

import com.mileren.admin.cli.RuntimeInfo;
import com.mileren.framework.SimplicityTestUtillities;
import com.mileren.internal.utils.AbstractShutdownHook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class TestGenerator {
    private String              _currTestName;
    private String              _currSpaceURL;
    private String              _currProtocolName;
    private String              _currMemoryType;
    private String              _currTestTime;
    private String              _outputDestFolder;
    private String              _suiteStatusName;
    private File                _passed;
    private File                _failed;
    /**
     * The shutdown hook reads only the size of this collector; when it is empty the hook returns
     * at once, without mailing or sleeping.
     */
    private Vector<String>   m_resultCollector = new Vector<String>();	//results collector from tests
    private boolean             m_sendMail    = false;
    private String              m_emailAddress;
    /**
     * Set by createResultFiles to the suite name plus ".txt" and used for both result file names
     * and the mail subject and attachment name, so it is null until that method runs.
     */
    private String              curr_OutputFileName;
    private Properties          _configuration;

    /**
     * Runs when the JVM exits, including the System.exit(1) in runScripts, so on that path this
     * hook runs after the catch block has already mailed.
     */
    private class ShutdownHook extends AbstractShutdownHook{
        ShutdownHook() {
            super("ShutdownHook-TestGenerator");
        }

        protected void onShutdown() {
            if(m_resultCollector.size() <= 0){
                return;
            }
            else if(m_sendMail){
                sendMsgAttachFile();
            }
            try {
                    // The three-second pause holds back the exit after a mailing; it also runs
                    // when mail is off, as long as the collector is not empty.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
        }
    }
    
    /**
     * All work happens inside the constructor: the suite is run before it returns, and on any
     * exception the JVM exits with status 1, so the caller does not get control back in that case.
     */
    public TestGenerator(String testSuiteName, String regressionStatusPath, BufferedReader testSuiteReader, Properties configuration) {
        // The hook is registered before runScripts so that it is in place when runScripts calls
        // System.exit.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        _configuration = configuration;
        // The default is "true", so mail is sent unless the property holds some other string; the
        // comparison is case-sensitive, so "TRUE" turns mailing off.
        m_sendMail = System.getProperty("sendMail", "true").equals("true");
        m_emailAddress = System.getProperty("emailAddress", "qa@corp.example");
        runScripts(testSuiteName, regressionStatusPath, testSuiteReader);
    }


    /**
     * Each kept line is split by SimplicityTestUtillities.getLineArguments, and the first three
     * tokens become the current test name, space URL and protocol; a line with fewer than three
     * tokens raises ArrayIndexOutOfBoundsException, which the catch block turns into a mail and an
     * exit.
     */
    private void runScripts(String testSuiteName, String regressionStatusPath, BufferedReader testSuiteReader) {
        String result = null;
//      Run Scripts
        String line = null;
        try {
            createResultFiles(testSuiteName, regressionStatusPath);
            while( (line=testSuiteReader.readLine()) != null) {
                // A line that is empty or starts with '#' is skipped; a line of only spaces has
                // length above zero and a non-'#' first character, so it is still parsed.
                if(line.length() == 0 || line.charAt(0) == '#') {	//Skip " " & comment lines
                    continue;
                }
                
                String [] args = SimplicityTestUtillities.getLineArguments(line);
                _currTestName = args[0];
                _currSpaceURL = args[1];
                _currProtocolName = args[2];
                String currDate;
                currDate = SimplicityTestUtillities.getCurrentTime();
                long date = new Date().getTime();
                long currDateMillis = System.currentTimeMillis();
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String dateString= dateFormat.format(new Date());

                // Joins every token with a trailing space, e.g. args {"t1", "url", "rmi"} gives
                // "t1 url rmi ".
                String permutation = "";
                for(int i=0; i<args.length; i++) {
                    permutation = permutation.concat(args[i] + " ");
                }
            }

            // Mail goes out once after the whole reader is consumed, not once per line.
            if(m_sendMail){
                 sendMsgAttachFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(m_sendMail){
                sendMsgAttachFile();
            }
            // Exit status 1 reports failure to the launching process; the shutdown hook still runs
            // during this exit.
            System.exit(1);
        }
    }


    
    /**
     * Builds a two-part MIME message, a fixed text body followed by the failed result file as an
     * attachment, and sends it through the fixed SMTP host, which is put into the JVM-wide system
     * properties and stays set afterwards. With curr_OutputFileName "suite.txt" the subject is
     * "TestRunner results for suite.txt" and the attachment is named "suite.txt.txt".
     */
    private void sendMsgAttachFile() {
          try {
//              Create some properties and get the default Session.
               // host
                String host = "mail.corp.example";
                String from = "TestRunner@corp.example";
                String to = m_emailAddress;
                String subject = "TestRunner results for "+ curr_OutputFileName;
                String message = "See attached file with tests results.";
                String attachName = curr_OutputFileName + ".txt";

                // Get system properties
                Properties prop = System.getProperties();

                // Setup mail server
                prop.put("mail.smtp.host", host);

                // Get session
                Session session = Session.getDefaultInstance(prop, null);

                // Define message
                MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(from));
                msg.addRecipient(MimeMessage.RecipientType.TO,new InternetAddress(to));
                msg.setSubject(subject);

//              create and fill the first message part
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(message);

//              create the Multipart and add its parts to it
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart( messageBodyPart );

//              attach the file to the message
                messageBodyPart = new MimeBodyPart();
                // The attachment is the failed file; the passed file is not mailed.
                FileDataSource source = new FileDataSource(_failed);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(attachName);
                multipart.addBodyPart(messageBodyPart);
                msg.setContent(multipart);

//              Send the message
                msg.setSentDate(new Date());
                // Transport.send connects to the SMTP host, sends the message and closes the
                // connection in one call.
                Transport.send(msg);
          } catch(MessagingException me) {
                // A MessagingException is printed and the send is dropped without rethrowing, so a
                // mail failure does not reach runScripts or the hook.
                me.printStackTrace();
          }
    }


    /***
     *
     * Create the passed and failed result files for the test suite.
     */
    private void createResultFiles(String testSuite, String statusPath) throws IOException {
        FileOutputStream fileOutPassed = null;
        FileOutputStream fileOutFailed = null;
        // Boolean.parseBoolean accepts only "true" in any letter case, so any other value, or no
        // property, means fresh files with a new header.
        boolean toAppend = Boolean.parseBoolean(System.getProperty("com.gs.test.status.append", "false"));
        SimplicityTestUtillities.getCurrDate();
        InetAddress ip = null;
        try {
             // On lookup failure the header names the loopback address.
             ip = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            ip = InetAddress.getLoopbackAddress();
        }

        // The files are statusPath/passed/<suite>.txt and statusPath/failed/<suite>.txt; no
        // directories are created, so if a folder is absent FileOutputStream throws
        // FileNotFoundException and runScripts exits.
        curr_OutputFileName = new String(testSuite + ".txt");
        _passed = new File( statusPath + File.separatorChar + "passed" + File.separatorChar + curr_OutputFileName);
        _failed = new File( statusPath + File.separatorChar + "failed" + File.separatorChar + curr_OutputFileName);
        // Without append mode an existing file is deleted so the run starts empty, and a File is
        // rebuilt for the same path.
        if(_passed.exists() && !toAppend) {
            _passed.delete();
            _passed = new File( statusPath + File.separatorChar + "passed" + File.separatorChar + curr_OutputFileName);
        }
        if(_failed.exists() && !toAppend) {
            _failed.delete();
            _failed = new File( statusPath + File.separatorChar + "failed" + File.separatorChar + curr_OutputFileName);
        }
        // Both streams are opened in append mode. After the delete above this starts a fresh file,
        // and otherwise it extends the old one. Both are closed however the header writing ends.
        fileOutPassed  = new FileOutputStream(_passed, true);
        try {
            fileOutFailed  = new FileOutputStream(_failed, true);

//        create and fill the suite message part
            if (!toAppend){
                PrintStream passedPrintStream = new PrintStream(fileOutPassed);
                PrintStream failedPrintStream = new PrintStream(fileOutFailed);
                // Both files get the same three lines: host name, host address and the RuntimeInfo
                // environment text.
                passedPrintStream.println( "computer NAME       -  " + ip.getHostName());
                    passedPrintStream.println( "computer IP address -  " +  ip.getHostAddress());
                    passedPrintStream.println(RuntimeInfo.getEnvironmentInfo());
                    failedPrintStream.println("computer NAME       -  " + ip.getHostName());
                    failedPrintStream.println("computer IP address -  " +  ip.getHostAddress());
                    failedPrintStream.println(RuntimeInfo.getEnvironmentInfo());
                // Closing a PrintStream also closes the file stream beneath it, and closing an
                // already closed FileOutputStream again in the finally block has no effect.
                passedPrintStream.close();
                failedPrintStream.close();
            }
        } finally {
            fileOutPassed.close();
            // fileOutFailed stays null when opening the failed file threw, so it is closed only if
            // it was opened; the passed stream is closed in both cases.
            if (fileOutFailed != null)
                fileOutFailed.close();
        }
    }

    /*** Write Test Result information to text file: fileName ***/
    private void appendResult(String line, File file) {
        // Each call opens a new append-mode stream on the file and prints the line with a line
        // separator, so lines from successive calls pile up in call order.
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(file, true);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        PrintStream testPrintStream = new PrintStream(fileOut);
        testPrintStream.println(line);
    }
    
    /**
     * Targets the passed file chosen by createResultFiles, so it depends on that method having run
     * first.
     */
    private void appendResultPassed(String line) {
        appendResult(line, _passed);
    }

    /**
     * Targets the failed file, which is also the file that sendMsgAttachFile attaches.
     */
    private void appendResultFailed(String line) {
        appendResult(line, _failed);
    }
}
