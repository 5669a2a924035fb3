/* Stand-in for the space (data grid) host (not served): the configured flash-device blob store of a space. */
package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.config.WriteMode;

import java.util.List;

/**
 * The blob store a space keeps its entries in, as configured: capacity, cache size, devices,
 * volume directories and write mode. Built by the configurer.
 */
public class SanDiskBlobStoreHandler
{
    private final Integer blobStoreCapacityGB;
    private final Integer blobStoreCacheSizeMB;
    private final List<String> devices;
    private final List<String> volumeDirs;
    private final WriteMode writeMode;

    public SanDiskBlobStoreHandler(Integer blobStoreCapacityGB, Integer blobStoreCacheSizeMB,
                                   List<String> devices, List<String> volumeDirs, WriteMode writeMode)
    {
        this.blobStoreCapacityGB = blobStoreCapacityGB;
        this.blobStoreCacheSizeMB = blobStoreCacheSizeMB;
        this.devices = devices;
        this.volumeDirs = volumeDirs;
        this.writeMode = writeMode;
    }
}
