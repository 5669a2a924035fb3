/* Stand-in for the space (data grid) host (not served): the type of a replication filter class. */
package com.j_spaces.core.cluster;

/**
 * A replication filter. Filter classes are named in the space's properties, loaded by name and
 * handed to the space inside a {@link ReplicationFilterProvider}, as its input or output filter.
 */
public interface IReplicationFilter
{
}
