/*
 * Command-line tool that compares two stored XML test reports, named by revision number, and
 * uploads the comparison as wiki pages. main first calls parseArgs to turn flags, or a -conf
 * properties file, into a parameter map. It then calls init, which loads the wiki settings from a
 * properties resource, logs in and validates the parameters, and finally createReport, which loads
 * both XML files and builds and uploads the pages for type wiki. Every usage error prints help and
 * exits the JVM, so later steps may assume the required parameters exist.
 */
package com.mileren.framework.tgrid.report;

import com.mileren.framework.change.comparator.TestsReport;
import com.mileren.framework.change.reporter.WikiComparisonReport;
import com.mileren.framework.tgrid.wiki.WikiContext;
import com.mileren.internal.utils.ClassUtils;
import com.mileren.tgrid.tools.TGridHelper;
import com.mileren.tgrid.tools.wiki.WikiClient;
import com.mileren.tgrid.tools.wiki.WikiPage;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Used to create on demand wiki pages of the change report.
 *
 * Add the revision numbers and the wiki page name and this report generator will
 * compare the two xml reports and upload it to the wiki.
 */
public class DynamicReporter
{
    /**
     * Holds the changes
     */
    private WikiComparisonReport wikiComparisonReport;
    /**
     * Revision numbers that select the <revision>.xml files to load from changeDir.
     */
    private Long from;
    private Long to;
    /*
     * Report type
     */
    private String type;
    /**
     * An email address
     */
    private String address;
    /**
     * A Wiki page name
     */
    private String pageName;
    /**
     * Set by init, so createReport must be called after init.
     */
    private WikiClient _wikiClient;
    /**
     * Read the properties found in the dynamicreporter.properties to get start the dynamic reporter
     */
    private DynamicReporterProperties dynamicReporterProperties;

    /**
     * Reports are read from <root>/local-builds/summary-report/change/<revision>.xml.
     */
    private final String changeDir = TGridHelper.getTGridRootDir() + "/" + "local-builds" + "/" + "summary-report" +
            "/" + "change";

    public void init(Map<String, String> params)
    {
        try {
            // The resource name is the lower-cased simple class name plus ".properties", resolved
            // next to this class; if the resource is missing, props simply stays empty.
            final String shortName = ClassUtils.getShortName(getClass().getName()).toLowerCase();
            final String propResource = shortName + ".properties";
            final Properties props = new Properties();

            final InputStream is = getClass().getResourceAsStream(propResource);
            if (is != null) {
                try {
                    props.load(is);
                } finally {
                    is.close();
                }
            }
            dynamicReporterProperties = new DynamicReporterProperties(props);

        } catch (IOException e) {
            throw new RuntimeException("Failed to load properties from properties file < dynamicreporter.properties >");
        }
        // Login uses the server URL and credentials from the properties resource, and happens
        // before any parameter is checked.
        _wikiClient = WikiClient.login(dynamicReporterProperties.getWikiServerUrl(),
                dynamicReporterProperties.getUsername(),
                dynamicReporterProperties.getPassword());


        final String fromArg = params.get("from");
        // Long.valueOf throws NumberFormatException for a non-numeric value, and that exception is
        // not caught here.
        from = fromArg == null ? null : Long.valueOf(fromArg);
        if (from == null) {
            printUsage("missing arg from (revision)");
        }

        final String toArg = params.get("to");
        to = toArg == null ? null : Long.valueOf(toArg);
        if (to == null) {
            printUsage("missing arg to (revision)");
        }
        pageName = params.get("pageName");
        if (pageName == null) {
            printUsage("missing arg pageName");
        }

        // Unboxing here is safe because printUsage exits on a missing value; equal revisions are
        // accepted.
        if (from > to) {
            printUsage("to revision must be greater then from revision");
        }
        type = params.get("type");
        if (type == null) {
            printUsage("missing arg type");
        } else if (type.equalsIgnoreCase("mail")) {
            address = params.get("address");
            if (address == null) {
                printUsage("missing arg address");
            }
        }
    }

    /**
     * Returns the keys without their leading dash, so the result can be passed straight to init.
     */
    public Map parseArgs(String[] args)
    {
        final Map result = new HashMap();

        if (args.length < 1)
            printUsage(" missing args");

        try {
            for (int i = 0; i < args.length; i++) {
                final String arg = args[i];

                if (!arg.startsWith("-"))
                    printUsage("error: unexpected argument -- " + arg);

                if (arg.equalsIgnoreCase("-conf")) {
                    // A value counts as missing when the flag comes last or the next token starts
                    // with "-", so values beginning with a dash cannot be passed.
                    if (i == args.length - 1 || args[i + 1].startsWith("-"))
                        printUsage("error: missing config argument");
                    final String confPath = args[++i];
                    File confFile = new File(confPath);
                    if (!confFile.exists())
                        printUsage("File " + confPath + " not found");
                    Properties prop = new Properties();
                    FileInputStream confIn = new FileInputStream(confFile);
                    try {
                        prop.load(confIn);
                    } finally {
                        confIn.close();
                    }
                    // File keys are merged as they are, and later entries overwrite earlier ones,
                    // so argument order decides whether the file or a flag wins.
                    result.putAll(prop);
                    continue;
                }
                if (arg.equals("-from") || arg.equals("-to") || arg.equals("-type") ||
                        arg.equals("-address") || arg.equals("-pageName")) {
                    if (i == args.length - 1 || args[i + 1].startsWith("-"))
                        printUsage("error: missing " + arg + " argument");
                    // Strips the dash, e.g. "-pageName" becomes "pageName", which matches the keys
                    // init reads.
                    final String s = arg.substring(arg.indexOf("-") + 1);
                    result.put(s, args[++i]);
                    continue;
                }
                if (arg.equals("-h") || arg.equals("-help")) {
                    printUsage("Help called");
                    continue;
                }
                // An unknown dash option is only reported, and parsing continues.
                System.err.println("unrecognized option -- " + arg);
            }
        }
        catch (Throwable t) {
            // Any error, such as a failed read of the config file, ends in the usage text and
            // exit.
            t.printStackTrace();
            printUsage(t.getMessage());
        }
        return result;
    }

    private static void printUsage(String problem)
    {
        System.out.println(problem);
        System.out.println("Usage: java DynamicReporter -from <from revision number> -to <to revision number> -type <report type mail/wiki> - pageName <wiki page name>");
        System.out.println("\tParameters must be:");
        System.out.println("\t-conf A configuration file that holds all the other configuration parameters");
        System.out.println("\tOr:");
        System.out.println("\t-from from ervision number");
        System.out.println("\t-to to revision number");
        System.out.println("\t-type report type");
        System.out.println("\t-pageName if you choose wiki report add a wiki page name");
        System.out.println("\t-address if you choose mail report add an email address");
        System.out.println("Press any key");
        // Every call ends the process with status -1, so callers never continue after it.
        System.exit(-1);
    }

    private TestsReport loadTestsReport(long revision)
    {
        FileReader fileReader = null;
        try {
            // Deserializes the file with XStream using TestsReport's annotations; any failure,
            // including a missing file, becomes a RuntimeException.
            XStream xstream = new XStream();
            xstream.processAnnotations(TestsReport.class);
            fileReader = new FileReader(changeDir + "/" + String.valueOf(revision) + ".xml");
            return (TestsReport) xstream.fromXML(fileReader);
        } catch (Exception e) {
            throw new RuntimeException("Error occured while reading xml report file", e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                //nothing left to read
            }
        }
    }

    public void createReport()
    {
        // Both reports are loaded before the type is checked, so a missing XML file fails even for
        // non-wiki types.
        TestsReport toReport = loadTestsReport(to);
        TestsReport fromReport = loadTestsReport(from);
        WikiContext context = new WikiContext();
        context.setBuildVersion("");
        // Example: pageName "Nightly" with from 100 gives the report page name "Nightly-r.100".
        context.setReportPageName(pageName + "-r." + from);
        context.setWikiSpaceName(dynamicReporterProperties.getWikiSpace());
        if (type.equalsIgnoreCase("wiki")) {
            wikiComparisonReport = new WikiComparisonReport(fromReport, toReport);
            final List<WikiPage> pages = wikiComparisonReport.toWikiPages(context);
            // The first returned page is taken as the status page and replaced, at the same
            // position, by a copy carrying extra header markup.
            final WikiPage statusPage = pages.remove(0);
            pages.add(0, createMainPage(statusPage));
            try {
                for (final WikiPage page : pages) {
                    // An upload failure stops the loop, leaves any pages already uploaded in place
                    // and is rethrown with the "WIKI login failed" message.
                    _wikiClient.uploadPage(page);
                    System.out.println(page);
                }

            } catch (Exception e) {
                throw new RuntimeException("WIKI login failed", e);
            }
        }


    }

    private WikiPage createMainPage(WikiPage statusPage)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{composition-setup}\n");
        sb.append("h1. On Demand report\n");
        // The header lines are followed by the status page's getContext text; space, parent and
        // title are copied over unchanged.
        sb.append(statusPage.getContext());
        return new WikiPage(statusPage.getWikiSpace(), statusPage.getParentPage(),
                statusPage.getTitlePage(), sb.toString());
    }

    public static void main(String[] args)
    {
        DynamicReporter reporter = new DynamicReporter();
        // The order parse, then init, then createReport is required, because init reads the parsed
        // map and createReport needs the client and fields that init sets.
        Map params = reporter.parseArgs(args);
        reporter.init(params);
        reporter.createReport();
    }
}
