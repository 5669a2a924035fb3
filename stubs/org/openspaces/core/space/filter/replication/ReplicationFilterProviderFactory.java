/* Stand-in for the space (data grid) host (not served): gives a space its replication filters. */
package org.openspaces.core.space.filter.replication;

import com.j_spaces.core.cluster.ReplicationFilterProvider;

/**
 * Gives the replication filter provider a space is configured with.
 */
public interface ReplicationFilterProviderFactory
{
    ReplicationFilterProvider getFilterProvider();
}
