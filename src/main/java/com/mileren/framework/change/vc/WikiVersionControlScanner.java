/*
 * Collects the log entries for one Subversion revision range and renders them as wiki markup,
 * along with per-author commit counts. scan() passes each entry through a handler that drops one
 * excluded author and any entry without changed paths. Each remaining entry is added to list and
 * its author's count goes up in statistics. Call scan() before toWikiString() or getStatistics(),
 * because both read what scan() filled in. A scan failure is stored in exception instead of being
 * thrown.
 */
package com.mileren.framework.change.vc;

import com.mileren.framework.change.stats.Statistics;
import com.mileren.framework.change.stats.WikiChartStatistics;
import com.mileren.tgrid.tools.TGridHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

public class WikiVersionControlScanner {
	
	private final SVNLogsScanner scanner;
	
	private final Statistics statistics;
	/**
	 * Set only when scan() catches a VCException and null otherwise; toWikiString checks it to
	 * choose between error text and the entries.
	 */
	private Exception exception;
	
	protected List<IVCLogEntry> list = new ArrayList<IVCLogEntry>();
	
	private static final String CHANGE_SET_URL = "http://192.168.10.6/changelog/SVN/?cs=";
	private static final String BROWSE_SVN_URL = "http://192.168.10.6/browse/SVN";
	private static final String JIRA_URL = "http://tracker.example:8080/browse/";
	
	
	public WikiVersionControlScanner(
			String url, 
	        String user, 
	        String password, 
	        long fromRev, 
	        long toRev) {
		
		scanner = new SVNLogsScanner(url, user, password, fromRev, toRev);
		statistics = new Statistics();
	}
	
	/**
	 * Returns this so that construction, scanning and reporting can be chained, as main does.
	 * Entries handled before a failure stay in list and statistics.
	 */
	public WikiVersionControlScanner scan() {
		try {
			scanner.scan(new IVCLogEntryHandler() {
				@Override
				public void handleLogEntry(IVCLogEntry logEntry) {
					
					if(excludeAuthor(logEntry.getAuthor()))
                            return;
					
					// An entry whose changed-path collection is empty is neither listed nor
					// counted.
					if(logEntry.getChangedPaths().size() > 0) {
						list.add(logEntry);
						increaseNumOfChangesForAuthor(logEntry.getAuthor());
					}
				}
			});
		} catch (VCException e) {
			exception = e;
		}
		return this;
	}

	public String toWikiString() {
		StringBuilder report = new StringBuilder();
		report.append("h1. Changeset {{").append(scanner.toString()).append("}}").append(wikiLineBreak());
		
		// On failure the report holds only the heading and the stack trace, so entries collected
		// before the failure are not rendered.
		if(getException() != null) {
			report.append("(!) Failed to generate report, Caught: ")
				.append("{color:red}")
				.append(TGridHelper.getStackTrace(getException()))
				.append("{color}");
		}
		else {
			for (IVCLogEntry logEntry : list) {
			    report.append("{panel:borderStyle=solid|borderColor=lightgrey|bgColor=white}\n")
			        .append("{highlight}*").append(linkToChangeSet(logEntry.getRevision())).append("*{highlight}")
					.append(" by ").append("*").append(logEntry.getAuthor()).append("*")
					.append(" on ").append(logEntry.getDate())
					.append( wikiLineBreak() ).append( wikiLineBreak() )
					.append( format(logEntry.getMessage()) )
					.append( wikiLineBreak() ).append( wikiLineBreak() );
				
				Collection<IVCLogEntryPath> pathes = logEntry.getChangedPaths();
				// Each path line shows a bold change marker, a link to the path, and a link to
				// that path at the entry's revision. A copied path adds an indented line linking
				// its source at the copy revision.
				for (IVCLogEntryPath path : pathes) {
					report.append("*").append(resolveType(path.getType())).append("*")
							.append(" ").append(linkToSvn(path.getPath()))
							.append(" ").append(linkToRevision(path.getPath(), logEntry.getRevision()));
					if(path.getCopyPath() != null) {
						report.append("\n--- _former:_ ").append(linkToSvn(path.getCopyPath()))
							  .append(" (revision ").append(linkToRevision(path.getCopyPath(), path.getCopyRevision())).append(")");
					}
					report.append("\n");
				}
				report.append("{panel}\n");
			}
		}
		return report.toString();
	}
	
	public Statistics getStatistics() {
		return (Statistics)statistics.clone();
	}
	
	public Exception getException() {
		return exception;
	}
	
	/**
	 * The match is exact and case-sensitive, and a null author is not excluded.
	 */
	private static boolean excludeAuthor(String author) {
        return "opencm".equals(author);
    }
	
	private static String wikiLineBreak() {
		// Two backslash characters followed by a newline.
		return "\\\\" + "\n";
	}
	
	/**
	 * An unknown type char falls through to the default branch and is shown as the raw character;
	 * for example, 'X' renders as X.
	 */
	private static String resolveType(char type) {
        switch (type) {
        case IVCLogEntryPath.TYPE_ADDED: // added
            return "{color:red}+{color}";
        case IVCLogEntryPath.TYPE_MODIFIED: // modified
            return "{color:grey}>{color}";
        case IVCLogEntryPath.TYPE_DELETED: // deleted
            return "{color:red}--{color}";
        case IVCLogEntryPath.TYPE_REPLACED: // replaced
            return "{color:red}/{color}";
        default:
            return String.valueOf(type);
        }
    }
	
	/**
	 * Revision 88700 yields [88700|<change-set base>88700], which is the label and the target
	 * separated by a pipe.
	 */
	private static final String linkToChangeSet(long revision) {
        StringBuilder linkBuilder = new StringBuilder();
        linkBuilder.append("[").append(revision).append("|").append(CHANGE_SET_URL).append(revision).append("]");
        return linkBuilder.toString();
    }
	
	private static String linkToSvn(String path) {
        StringBuilder linkBuilder = new StringBuilder();
        linkBuilder.append("[").append(path).append("|").append(BROWSE_SVN_URL).append(path).append("]");
        return linkBuilder.toString();
    }
	
	/**
	 * Uses the same link shape with ?r=revision appended; for example, path /a.txt at revision 5
	 * gives label 5 pointing at the browse base plus /a.txt?r=5.
	 */
	private static String linkToRevision(String path, long revision) {
        StringBuilder linkBuilder = new StringBuilder();
        linkBuilder.append("[").append(revision).append("|").append(BROWSE_SVN_URL).append(path).append("?r=").append(revision).append("]");
        return linkBuilder.toString();
    }
	
	/**
	 * Braces are escaped before issue linking, so the link markup added afterwards stays
	 * unescaped. A commit with no log message gives an empty text.
	 */
	private static String format(String message) {
        String formatted = message == null ? "" : message;
        formatted = formatMacroSyntax(formatted);
        formatted = formatJiraIssue(formatted);
        return formatted;
    }

    /**
     * Escapes every brace with a backslash so that message text cannot open wiki macros; for
     * example, {code} becomes \{code\}.
     */
    private static String formatMacroSyntax(String message) {
        String formatted = message.replace("{", "\\{");
        formatted = formatted.replace("}", "\\}");
        return formatted;
    }
    
    private static String linkToJira(String issue) {
        StringBuilder linkBuilder = new StringBuilder();
        linkBuilder.append("[").append(issue).append("|").append(JIRA_URL).append(issue).append("]");
        return linkBuilder.toString();
    }
    
    private static String formatJiraIssue(String message) {
        StringBuilder formatted = new StringBuilder();

        // Spaces are returned as tokens too (the third argument is true), so the rebuilt text
        // keeps its original spacing. Other whitespace stays inside the tokens.
        StringTokenizer tokenizer = new StringTokenizer(message, " ", true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // The token GS-123, yields a link for GS-123 followed by the comma, and GS-12abc
            // splits at the a. A bare GS- has no characters after the prefix and is linked as it
            // is.
            if (token.startsWith("GS-")) {
                String jiraID = token;
                String msg = "";
                // split the issue id from any trailing non-digit text
                for (int i = 3; i < token.length(); i++) {
                    if (!Character.isDigit(token.charAt(i))) {
                        jiraID = token.substring(0, i);
                        msg = token.substring(i);
                        break;
                    }
                }
                formatted.append(linkToJira(jiraID));
                formatted.append(msg);
            } else {
                formatted.append(token);
            }
        }
        return formatted.toString();
    }
    
	private void increaseNumOfChangesForAuthor(String author) {
	    // A missing author yields null, so the author's first accepted entry stores 1 and the next
	    // raises it to 2.
	    Integer numberOfChanges = statistics.get(author);
	    if (numberOfChanges == null) numberOfChanges = 1;
	    else numberOfChanges++;
	    statistics.put(author, numberOfChanges);
	}
	
	/**
	 * Scans the same revision range in two repositories, charts their combined per-author counts
	 * and prints one wiki page with a card for each repository's changelog.
	 */
	public static void main(String[] args) {
		
		/** Change Log Thresholds */
		long fromRev = 88677;
		long toRev = 88751;
		
		WikiVersionControlScanner milerenChangelog = 
				new WikiVersionControlScanner(
						"svn://repo.example/SVN/trunk/mileren",
						"tgrid",
						"<password>",
						fromRev,
						toRev).scan();
	
		WikiVersionControlScanner qaChangelog = 
				new WikiVersionControlScanner(
						"svn://repo.example/SVN/trunk/QA",
						"tgrid",
						"<password>",
						fromRev,
						toRev).scan();
		
		// Counts from both repositories are merged into the mileren copy, so its own statistics
		// stay unchanged.
		Statistics statistics = milerenChangelog.getStatistics();
		statistics.merge(qaChangelog.getStatistics());
		
		WikiChartStatistics chartStatistics = new WikiChartStatistics(statistics);
		chartStatistics.setTitle("Changeset");
		chartStatistics.setSubTitle("Rev.88677 - Rev.88751");
		chartStatistics.showLegend(false);
		
		StringBuilder output = new StringBuilder();
		// Each changelog is wrapped in its own card inside one deck that follows the chart, and
		// the opening and closing tags must pair up in this order.
		output.append("{composition-setup}\n")
			.append( chartStatistics.toWikiString() ).append("\n")
			.append("{deck:id=change}\n")
			.append("{card:label=*Gigaspaces*}\n")
			.append( milerenChangelog.toWikiString() ).append("{card}\n")
			.append("{card:label=*QA*}\n")
			.append( qaChangelog.toWikiString() ).append("{card}\n")
			.append("{deck}\n");
		
		System.out.println( output );
	}
}
