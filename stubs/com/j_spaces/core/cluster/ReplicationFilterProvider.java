/* Stand-in for the space (data grid) host (not served): replication filters with their settings. */
package com.j_spaces.core.cluster;

/**
 * The input and output replication filters of a space (either may be null) and the settings the
 * space applies them with.
 */
public class ReplicationFilterProvider
{
    private final IReplicationFilter inputFilter;
    private final IReplicationFilter outputFilter;
    private final boolean activeWhenBackup;
    private final boolean shutdownSpaceOnInitFailure;

    public ReplicationFilterProvider(IReplicationFilter inputFilter, IReplicationFilter outputFilter,
                                     boolean activeWhenBackup, boolean shutdownSpaceOnInitFailure)
    {
        this.inputFilter = inputFilter;
        this.outputFilter = outputFilter;
        this.activeWhenBackup = activeWhenBackup;
        this.shutdownSpaceOnInitFailure = shutdownSpaceOnInitFailure;
    }
}
