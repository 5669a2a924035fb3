/*
 * Sets up a real repository once for the whole class. It creates the repository with svnadmin,
 * serves it with svnserve on a free local port, and makes six commits as three users through the
 * svn command line. The tests then scan that server with WikiVersionControlScanner and check its
 * wiki report and per-author statistics, or its failure heading when the login or the URL is bad.
 * External commands go through start, which writes their combined output to a log file that
 * failures quote. user.home points into the temporary folder for the class's run and is restored
 * afterwards.
 */
package com.mileren.framework.change.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNAuthenticationException;

import com.mileren.framework.change.stats.Statistics;

/**
 * Runs the changeset report against a repository made with Debian's subversion package
 * (svnadmin, svn) and served by svnserve on a free port of 127.0.0.1.
 * r1 alice mkdir, r2 alice adds a.txt, r3 opencm mkdir, r4 bob copies a.txt of r2, r5 alice sets a
 * property on b.txt, r6 bob deletes a folder.
 */
public class WikiVersionControlScannerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Process svnserve;
	private static String url;
	private static String userHome;

	@BeforeClass
	public static void createRepositoryAndServeIt() throws Exception {
		// SVNKit and svn keep credentials under the user's home: point both at the temp folder.
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getPath());

		File repo = new File(folder.getRoot(), "repo");
		exec("svnadmin", "create", repo.getPath());
		// Anonymous users get no access, so every svn call and every scan has to log in; the
		// passwd file holds the three users.
		write(new File(repo, "conf/svnserve.conf"), "[general]\nanon-access = none\nauth-access = write\n"
				+ "password-db = passwd\nrealm = test\n");
		write(new File(repo, "conf/passwd"), "[users]\nalice = pa\nbob = pb\nopencm = po\n");

		// Binding port 0 lets the OS pick a free port, which is then released so svnserve can bind
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		File log = new File(folder.getRoot(), "svnserve.log");
		// --foreground keeps svnserve as this child process, so destroy in stopServer ends the
		// server itself.
		svnserve = start(log, "svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1",
				"--listen-port", String.valueOf(port), "-r", repo.getPath());
		// The commits below need the server to accept connections first.
		waitForPort(port, log);
		url = "svn://127.0.0.1:" + port;

		File file = new File(folder.getRoot(), "a.txt");
		write(file, "hello\n");
		File wc = new File(folder.getRoot(), "wc");
		// The braces in this message check escaping: the report must show them as \{layout\}.
		svn("alice", "mkdir", "-m", "Create trunk {layout}", url + "/trunk");
		// GS-12 in this message is expected to become a wiki link in the report.
		svn("alice", "import", "-m", "Add a.txt for GS-12, first file", file.getPath(), url + "/trunk/a.txt");
		svn("opencm", "mkdir", "-m", "Automatic build folder", url + "/trunk/build");
		// Copies a.txt as it was at r2, so the report must show b.txt with its former path and
		// that revision.
		svn("bob", "cp", "-m", "Copy a.txt", url + "/trunk/a.txt@2", url + "/trunk/b.txt");
		svn("alice", "checkout", url + "/trunk", wc.getPath());
		// A property change needs a working copy. The commit at r5 changes only a property, which
		// the report marks with a grey >.
		svn("alice", "propset", "color", "blue", new File(wc, "b.txt").getPath());
		svn("alice", "commit", "-m", "Set property on b.txt", wc.getPath());
		// This is r6, outside the 0 to 5 range the first test scans, so build never appears in its
		// report.
		svn("bob", "rm", "-m", "Remove build", url + "/trunk/build");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (svnserve != null) {
			svnserve.destroy();
			svnserve.waitFor();
		}
		if (userHome != null)
			System.setProperty("user.home", userHome);
	}

	@Test
	public void testReportHasOnePanelPerCommitOfTheRange() {
		// Scans r0 through r5 as bob; scan() returns the scanner itself, so the calls chain.
		WikiVersionControlScanner scanner = new WikiVersionControlScanner(url, "bob", "pb", 0, 5).scan();
		assertNull(scanner.getException());
		String report = scanner.toWikiString();

		assertTrue(report, report.startsWith("h1. Changeset {{Revisions: 0 - 5 --- " + url + "}}\\\\\n"));
		// r0 has no changed path, r3 is by opencm, r6 is out of the range
		String[] panels = report.split("\\{panel:borderStyle=solid\\|borderColor=lightgrey\\|bgColor=white\\}\n");
		assertEquals(report, 5, panels.length);
		assertPanel(panels[1], 1, "alice", "Create trunk \\{layout\\}", "*{color:red}+{color}* [/trunk|");
		assertPanel(panels[2], 2, "alice", "Add a.txt for [GS-12|", "*{color:red}+{color}* [/trunk/a.txt|");
		// r4 is a copy, so its panel must also name the source path and source revision.
		assertPanel(panels[3], 4, "bob", "Copy a.txt", "*{color:red}+{color}* [/trunk/b.txt|");
		assertTrue(panels[3], panels[3].contains("\n--- _former:_ [/trunk/a.txt|"));
		assertTrue(panels[3], panels[3].contains(" (revision [2|"));
		assertPanel(panels[4], 5, "alice", "Set property on b.txt", "*{color:grey}>{color}* [/trunk/b.txt|");
		assertFalse(report, report.contains("build"));

		// Commits in the range by author: alice made r1, r2 and r5, and bob made r4. opencm's r3
		// is expected not to be counted.
		Statistics statistics = scanner.getStatistics();
		assertEquals(Integer.valueOf(3), statistics.get("alice"));
		assertEquals(Integer.valueOf(1), statistics.get("bob"));
		assertNull(statistics.get("opencm"));
	}

	@Test
	public void testWrongPasswordOrBadUrlGivesFailureHeadingWithCause() {
		WikiVersionControlScanner wrongPassword = new WikiVersionControlScanner(url, "alice", "wrong", 0, -1).scan();
		assertTrue(wrongPassword.getException() instanceof VCException);
		// The test expects the wrong password to surface as a VCException that wraps SVNKit's
		// authentication exception.
		assertTrue(wrongPassword.getException().getCause() instanceof SVNAuthenticationException);
		String report = wrongPassword.toWikiString();
		assertTrue(report, report.startsWith("h1. Changeset {{Revisions: 0 - -1 --- " + url + "}}\\\\\n"
				+ "(!) Failed to generate report, Caught: {color:red}" + VCException.class.getName()));
		assertTrue(report, report.contains("E170001"));
		assertFalse(report, report.contains("{panel"));
		assertNull(wrongPassword.getStatistics().get("alice"));

		WikiVersionControlScanner badUrl = new WikiVersionControlScanner("no-such-url", "alice", "pa", 0, -1).scan();
		assertTrue(badUrl.getException() instanceof VCException);
		report = badUrl.toWikiString();
		// A string with no scheme fails before any connection is made, and the heading still names
		// it.
		assertTrue(report, report.startsWith("h1. Changeset {{Revisions: 0 - -1 --- no-such-url}}\\\\\n"
				+ "(!) Failed to generate report, Caught: "));
		assertTrue(report, report.contains("Malformed URL 'no-such-url'"));
	}

	/**
	 * A panel opens with the revision as a highlighted link, then the author, two wiki line breaks
	 * before the message, and the changed path on a line of its own, and it closes with {panel}.
	 */
	private static void assertPanel(String panel, long revision, String author, String message, String path) {
		assertTrue(panel, panel.startsWith("{highlight}*[" + revision + "|"));
		assertTrue(panel, panel.contains("*{highlight} by *" + author + "* on "));
		assertTrue(panel, panel.contains("\\\\\n\\\\\n" + message));
		assertTrue(panel, panel.contains("\n" + path));
		assertTrue(panel, panel.endsWith("{panel}\n"));
	}

	private static void svn(String user, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("svn");
		command.addAll(Arrays.asList(args));
		// The password is p plus the user's first letter, which matches conf/passwd.
		// --no-auth-cache and a config folder inside the temporary folder keep credentials out of
		// the real profile.
		command.addAll(Arrays.asList("--username", user, "--password", "p" + user.charAt(0),
				"--non-interactive", "--no-auth-cache", "--config-dir", new File(folder.getRoot(), "config").getPath()));
		exec(command.toArray(new String[command.size()]));
	}

	private static void exec(String... command) throws Exception {
		File log = new File(folder.getRoot(), "command.log");
		Process process = start(log, command);
		// A non-zero exit fails the setup with the command and its output.
		if (process.waitFor() != 0)
			fail(Arrays.asList(command) + " failed: " + read(log));
	}

	/**
	 * Fails, not skips, when the subversion package is not installed.
	 */
	private static Process start(File log, String... command) {
		try {
			// Output and errors share one log, and Redirect.to overwrites it, so command.log holds
			// only the latest command's output.
			return new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.to(log)).start();
		} catch (IOException e) {
			throw new AssertionError("cannot run " + command[0]
					+ ": this test needs Debian's subversion package (apt-get install -y subversion): " + e);
		}
	}

	private static void waitForPort(int port, File log) throws Exception {
		// Tries for about 10 s: 100 attempts, 100 ms apart.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		fail("svnserve does not listen on port " + port + ": " + read(log));
	}

	private static void write(File file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
