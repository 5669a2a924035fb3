/* Stand-in for the space (data grid) host (not served): the cache policy of a space kept in a blob store. */
package org.openspaces.core.space;

import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;

/**
 * Cache policy of a space whose entries live in a blob store: the store's handler, whether the
 * space recovers its entries from the store on start (default false), the average object size
 * and the share of entries kept in memory (unset stays null).
 */
public class BlobStoreDataCachePolicy
{
    private SanDiskBlobStoreHandler blobStoreHandler;
    private Boolean recoverFromBlobStore = Boolean.FALSE;
    private Long avgObjectSizeKB;
    private Integer cacheEntriesPercentage;

    public void setBlobStoreHandler(SanDiskBlobStoreHandler blobStoreHandler)
    {
        this.blobStoreHandler = blobStoreHandler;
    }

    public void setRecoverFromBlobStore(Boolean recoverFromBlobStore)
    {
        this.recoverFromBlobStore = recoverFromBlobStore;
    }

    public void setAvgObjectSizeKB(Long avgObjectSizeKB)
    {
        this.avgObjectSizeKB = avgObjectSizeKB;
    }

    public void setCacheEntriesPercentage(Integer cacheEntriesPercentage)
    {
        this.cacheEntriesPercentage = cacheEntriesPercentage;
    }
}
