package com.mileren.framework.change.vc;

import java.util.Collection;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Scans an SVN repository's log between two revisions and hands each entry to an
 * IVCLogEntryHandler.
 */
public class SVNLogsScanner implements IVCLogsScanner {

	private final String url; 
	private final String user; 
	private final String password; 
	private final long fromRev;
	private final long toRev;
	
	/**
	 * Revision bounds are passed to the SVN log call as given; the main method below uses -1 as
	 * the upper bound.
	 */
	public SVNLogsScanner(
	        String url, 
	        String user, 
	        String password, 
	        long fromRev, 
	        long toRev) {
		
	    this.url = url;
		this.user = user;
		this.password = password;
		this.fromRev = fromRev;
		this.toRev = toRev;
	}


    @Override
    public void scan(final IVCLogEntryHandler handler) 
            throws VCException {
        
        SVNRepository repository = null;
        try {
            /*
             * Initializes the library (it must be done before ever using the library itself)
             */
            SVNRepositoryFactoryImpl.setup();
            SVNURL svnUrl = SVNURL.parseURIDecoded(url);
            
            /*
             * Creates an instance of SVNRepository to work with the repository. All operations 
     		 * of SVNRepository are performed relatively to the location of the URL 
     		 * (the same as specified in SVNRepository.create(SVNURL) or SVNRepositoryFactory.create(SVNURL, ISVNSession) 
     		 * call).
     		 * 
     		 * SVNURL is a wrapper for URL strings that refer to repository locations.
             */
            repository = SVNRepositoryFactory.create(svnUrl, null);

            /*
             * User's authentication information (name/password) is provided via  an ISVNAuthenticationManager  instance.
    		 * SVNWCUtil  creates  a  default  authentication  manager  given  user's  name  and password.
             */
            ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(user, password);

            /*
             * Sets the manager to the SVN repository to use for all
    		 * authentication services.
             */
            repository.setAuthenticationManager(authManager);

            /*
             * Paths to scan, relative to the repository location
             */
            String[] paths = new String[] { "" };
            
            // The two true flags ask for changed paths and strict node history, so copies are not
            // followed past their source.
            repository.log(paths, fromRev, toRev, true, true, new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry logEntry) {
                    // Each SVN entry is wrapped before delivery, so handlers only see the
                    // IVCLogEntry interface.
                    handler.handleLogEntry(new SVNLogEntryImpl(logEntry));
                }
            });

        } catch (SVNException e) {
            // Any SVN failure, whether parsing, authentication or the log call itself, surfaces as
            // a VCException.
            throw new VCException(e);
        } finally {
            // The session and its connection are closed after every scan, successful or not.
            if (repository != null)
                repository.closeSession();
        }
    }
    
    @Override
    public String toString() {
        // The range and URL are embedded by the wiki report into its heading.
        return ("Revisions: " + fromRev + " - " + toRev + " --- " + url);
    }
    
    /**
     * Prints every entry from revision 40400 up to the -1 bound, with changed paths and copy
     * sources.
     */
    public static void main(String[] args) throws Exception {
    		IVCLogsScanner scanner = new SVNLogsScanner(
					"svn://repo.example/SVN/trunk/mileren",
					"jdoe",
					"<password>",
					40400, -1);
    		
    		scanner.scan(new IVCLogEntryHandler() {
			@Override
			public void handleLogEntry(IVCLogEntry logEntry) {
				System.out.println("---------------------------------------------");
	            System.out.println("revision: " + logEntry.getRevision());
	            System.out.println("author: " + logEntry.getAuthor());
	            System.out.println("date: " + logEntry.getDate());
	            System.out.println("log message: " + logEntry.getMessage());
	            // The header and path list are printed only when the entry has at least one
	            // changed path.
	            if (logEntry.getChangedPaths().size() > 0) {
	                System.out.println();
	                System.out.println("changed paths:");
	                Collection<IVCLogEntryPath> pathes = logEntry.getChangedPaths();

	                for (IVCLogEntryPath path : pathes) {
	                    /*
	                     * getPath() returns the changed path itself; 
	                     * 
	                     * getType() returns a character describing  
	                     * how the path was changed ('A'-added, 'D'-deleted, 'M'-modified or 'R'-replaced);
	                     * 
	                     * getCopyPath() returns the path in the repository
	                     * from which the path was copied (if there was any copy) 
	                     * 
	                     * getCopyRevision() returns the revision of that copy source
	                     */
	                    System.out.println(" " + path.getType() + 
	                            " " + path.getPath() + 
	                            ((path.getCopyPath() != null) ? " (from " + path.getCopyPath() + " revision " + path.getCopyRevision() + ")" : ""));
	                }
	            }
			}
		});
    }
}
