/* Stand-in for the space (data grid) host (not served): where a persistent space reads its data from. */
package com.mileren.datasource;

import java.util.List;

/**
 * The external store a persistent space is loaded from.
 */
public abstract class SpaceDataSource
{
    /**
     * All objects of the store, which the space holds when it starts.
     */
    public abstract List<Object> initialDataLoad();
}
