/* Stand-in for the space (data grid) host (not served): collects blob store settings and builds its handler. */
package com.mileren.blobstore.config;

import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the settings of a flash-device blob store and builds its
 * {@link SanDiskBlobStoreHandler}. Unset settings stay null; the write mode defaults to
 * {@link WriteMode#WRITE_THRU}.
 */
public class SanDiskBlobStoreConfigurer
{
    private Integer blobStoreCapacityGB;
    private Integer blobStoreCacheSizeMB;
    private final List<String> devices = new ArrayList<String>();
    private final List<String> volumeDirs = new ArrayList<String>();
    private WriteMode writeMode = WriteMode.WRITE_THRU;

    public void setBlobStoreCapacityGB(Integer blobStoreCapacityGB)
    {
        this.blobStoreCapacityGB = blobStoreCapacityGB;
    }

    public void setBlobStoreCacheSizeMB(Integer blobStoreCacheSizeMB)
    {
        this.blobStoreCacheSizeMB = blobStoreCacheSizeMB;
    }

    /**
     * Adds devices given as a comma separated list, e.g. "sdb,sdc"; blanks around the
     * names are dropped.
     */
    public void addDevices(String devices)
    {
        for (String device : devices.split(","))
        {
            if (device.trim().length() > 0)
            {
                this.devices.add(device.trim());
            }
        }
    }

    public void setWriteMode(WriteMode writeMode)
    {
        this.writeMode = writeMode;
    }

    public void addVolumeDir(String volumeDir)
    {
        volumeDirs.add(volumeDir);
    }

    /**
     * A new handler with the settings collected so far.
     */
    public SanDiskBlobStoreHandler storageHandler()
    {
        return new SanDiskBlobStoreHandler(blobStoreCapacityGB, blobStoreCacheSizeMB,
                new ArrayList<String>(devices), new ArrayList<String>(volumeDirs), writeMode);
    }
}
