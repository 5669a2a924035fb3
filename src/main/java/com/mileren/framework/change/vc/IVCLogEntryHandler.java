package com.mileren.framework.change.vc;

/**
 * 
 * Specifies handle methods for version control log scanner.
 * used for monitoring changes to multiple files and groups of paths, 
 * using calls to {@link #handleLogEntry(IVCLogEntry)}.
 * 
 * @see IVCLogsScanner
 */
public interface IVCLogEntryHandler {
    
    /** 
     * Handles a change made to an object associated with this log entry. 
     * 
     * @param log The changed object source of this event.
     */
    void handleLogEntry(IVCLogEntry log);
}
