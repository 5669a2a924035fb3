package com.mileren.framework.change.vc;

import java.util.Collection;
import java.util.Date;

/**
 * A single version control log entry, delivered to an 
 * {@link IVCLogEntryHandler}.<br>
 * 
 * <p>Each log entry contains a comment, the pathes changed, the revision 
 * number etc.</p>
 * 
 * @see IVCLogEntryHandler
 */
public interface IVCLogEntry {
    
    
	/**
	 * @return The name of the user that committed the change.
	 */
	String getAuthor();


	/**
	 * @return Returns the date and time of the commit.
	 */
	Date getDate();


	/**
	 * @return Returns the commit message for the change transaction.
	 */
	String getMessage();


	/**
	 * @return The unique revision number of the change.
	 */
	long getRevision();
	
	
	/**
	 * @return A <code>collection</code> of all changes done to the file system 
	 * ({@link IVCLogEntryPath}).
	 */
	Collection<IVCLogEntryPath> getChangedPaths();
}
