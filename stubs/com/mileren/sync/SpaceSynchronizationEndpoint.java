/* Stand-in for the space (data grid) host (not served): where a space (or mirror) writes its changes to. */
package com.mileren.sync;

import java.util.List;

/**
 * The external store a space or a mirror keeps in step with its changes.
 */
public abstract class SpaceSynchronizationEndpoint
{
    /**
     * Stores the written objects and deletes the removed ones, as one unit of work.
     */
    public abstract void synchronize(List<Object> written, List<Object> removed);
}
