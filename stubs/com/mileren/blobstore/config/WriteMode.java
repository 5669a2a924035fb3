/* Stand-in for the space (data grid) host (not served): how the blob store writes to its devices. */
package com.mileren.blobstore.config;

/**
 * WRITE_THRU writes each change to the device before the operation returns; WRITE_BEHIND
 * writes it later.
 */
public enum WriteMode
{
    WRITE_THRU, WRITE_BEHIND
}
