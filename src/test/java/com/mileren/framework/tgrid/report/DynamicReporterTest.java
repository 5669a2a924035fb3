/*
 * Runs DynamicReporter on report files under the temporary root that ReportRoot sets up. One test
 * compares two XML test reports and checks the wiki page and display page it writes. The other
 * checks how parseArgs merges command-line flags with a configuration file. In the comparison,
 * BrokenTest passes in the first report and fails in the second, so it is expected under
 * Regressions. The two revision strings feed the page's subtitle, title and compare link.
 */
package com.mileren.framework.tgrid.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class DynamicReporterTest
{
    @Rule
    public ReportRoot root = new ReportRoot();

    @Test
    public void testComparisonOfTwoReportsIsUploaded() throws Exception
    {
        // Reports are read from this folder by build number, as 1001.xml and 1002.xml.
        String changeDir = ReportRoot.ROOT + "/local-builds/summary-report/change/";
        TGridHelper.toFile(xmlReport("1001-abc", false), changeDir + "1001.xml", false);
        TGridHelper.toFile(xmlReport("1002-def", true), changeDir + "1002.xml", false);

        DynamicReporter.main(new String[] {"-from", "1001", "-to", "1002", "-type", "wiki", "-pageName", "Nightly"});

        // dynamicreporter.properties names the wiki folder "local-builds/wiki" and the space "QA"
        String title = "Nightly-r.1001-b.-r.1002-def";
        String page = ReportRoot.read(new File(ReportRoot.ROOT, "local-builds/wiki/pages/QA/" + title + ".wiki"));
        assertTrue(page, page.startsWith("{composition-setup}\nh1. On Demand report\n"));
        // The subtitle carries the full revision strings, 1001-abc and 1002-def.
        assertTrue(page, page.contains("|subTitle=Rev.1001-abc - Rev.1002-def|"));
        int regressions = page.indexOf("{card:label=*Regressions*}");
        assertTrue(page, regressions != -1);
        // The search starts at the Regressions card, so BrokenTest must appear after it.
        assertTrue(page, page.indexOf("[com.example.BrokenTest none none|", regressions) != -1);
        // The compare link joins the part after the dash of each revision: abc...def.
        assertTrue(page, page.contains("/compare/abc...def]"));
        String html = ReportRoot.read(new File(ReportRoot.ROOT, "local-builds/wiki/display/QA/" + title));
        // The display page's breadcrumb names the space, the parent page and the page title.
        assertTrue(html, html.contains("<p>QA / Nightly-r.1001 / " + title + "</p>"));
    }

    @Test
    public void testArgumentsAndConfigurationFile() throws Exception
    {
        File conf = new File(ReportRoot.ROOT, "report.conf");
        TGridHelper.toFile("from=1001\nto=1002\ntype=wiki\npageName=FromFile", conf.getPath(), false);
        DynamicReporter reporter = new DynamicReporter();

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("from", "1001");
        expected.put("to", "1002");
        expected.put("type", "wiki");
        // Exactly these four keys are expected; neither conf nor the unknown verbose flag ends up
        // in the map.
        expected.put("pageName", "Given");
        // a later flag wins over the file, an unknown option is passed over
        assertEquals(expected, reporter.parseArgs(new String[] {"-conf", conf.getPath(), "-pageName", "Given", "-verbose"}));
        // and the file wins over an earlier flag
        expected.put("pageName", "FromFile");
        // -CONF in capitals is also read as the configuration option, and because it comes after
        // -pageName, the file's value replaces Given.
        assertEquals(expected, reporter.parseArgs(new String[] {"-pageName", "Given", "-CONF", conf.getPath()}));
    }

    /**
     * Two reports: StableTest always passes, while BrokenTest fails, with a cause line, only when
     * brokenFails is true, and it always carries a log link.
     */
    private static String xmlReport(String revision, boolean brokenFails)
    {
        return "<TestsReport>\n"
                + "  <report>\n"
                + "    <name>com.example.StableTest none none</name>\n"
                + "    <codeUrl>http://localhost/src/com/example/StableTest.java.html</codeUrl>\n"
                + "    <duration>00:00:01</duration>\n"
                + "    <failed>false</failed>\n"
                + "  </report>\n"
                + "  <report>\n"
                + "    <name>com.example.BrokenTest none none</name>\n"
                + "    <codeUrl>http://localhost/src/com/example/BrokenTest.java.html</codeUrl>\n"
                + "    <duration>00:00:02</duration>\n"
                + "    <log>\n"
                + "      <name>test.log</name>\n"
                + "      <url>http://localhost/status/BrokenTest/test.log</url>\n"
                + "    </log>\n"
                + "    <failed>" + brokenFails + "</failed>\n"
                + (brokenFails ? "    <cause>java.lang.AssertionError: boom</cause>\n" : "")
                + "  </report>\n"
                + "  <revisionInfo>\n"
                + "    <os>LINUX</os>\n"
                + "    <java-version>17</java-version>\n"
                + "    <java-vendor>ORACLE</java-vendor>\n"
                + "    <revision>" + revision + "</revision>\n"
                + "    <type>nightly</type>\n"
                + "  </revisionInfo>\n"
                + "</TestsReport>\n";
    }
}
