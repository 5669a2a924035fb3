package com.mileren.framework.change.vc;

/**
 * This class defines the status of each changed file.
 * 
 */
public interface IVCLogEntryPath {
	
	/** file or directory was added */
	public static final char TYPE_ADDED = 'A';

	/** file or directory was deleted */
	public static final char TYPE_DELETED = 'D';

	/** contents of file or directory or property was modified */
	public static final char TYPE_MODIFIED = 'M';

	/** the file or directory was deleted, then a different file or directory with the same name was added */
	public static final char TYPE_REPLACED = 'R';


	 /** @return The path copied from, or <code>null</code>. */
    String getCopyPath();

    /** 
     * @return If this path was copied then its source revision number 
     * {@link #getCopyPath()}.
     */
    long getCopyRevision();

    /** @return The path itself. */
    String getPath();
     
     /**
      * Returns the way the item at the path was changed in the associated 
      * revision.
      *  
      * @return possible actions values :
      * <ul>
      * <li>{@link #TYPE_ADDED} - file or directory was added 
      * <li>{@link #TYPE_DELETED} - file or directory was deleted
      * <li>{@link #TYPE_MODIFIED} - contents of file or directory or property 
      * was modified
      * <li>{@link #TYPE_REPLACED} - the file or directory was deleted, then a 
      * different file or directory with the same name was added
      * </ul>
      */
    char getType();
}
