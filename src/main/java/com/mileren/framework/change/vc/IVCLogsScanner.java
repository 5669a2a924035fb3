package com.mileren.framework.change.vc;

/**
 * Monitors multiple files and groups of paths, using calls to 
 * {@link IVCLogEntryHandler}. Using the specified handler, returns the version
 * control log entries respectively (such as comment, paths changed, revision etc.) <br>
 * Used in related {@link IVCLogEntryHandler} implementations in order to 
 * be notified via {@link IVCLogEntryHandler}
 * 
 */
public interface IVCLogsScanner {
	
    /** 
     * Scans the specified version control repository for the specified 
     * parameters using the specified handler. 
     *  
     * @param handler The {@link IVCLogEntryHandler} used for handling log 
     * entries.  
     * @throws VCException If failed to retrieve log entries.
     */
    void scan(IVCLogEntryHandler handler) throws VCException;
}
