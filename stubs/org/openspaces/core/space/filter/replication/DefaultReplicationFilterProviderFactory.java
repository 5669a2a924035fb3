/* Stand-in for the space (data grid) host (not served): builds a replication filter provider from bean-style settings. */
package org.openspaces.core.space.filter.replication;

import com.j_spaces.core.cluster.IReplicationFilter;
import com.j_spaces.core.cluster.ReplicationFilterProvider;

/**
 * Takes an input and/or output replication filter and its settings through setters;
 * {@link #afterPropertiesSet()} then builds the {@link ReplicationFilterProvider} from them.
 * Unset settings keep their defaults: active when backup, no shutdown on init failure.
 */
public class DefaultReplicationFilterProviderFactory implements ReplicationFilterProviderFactory
{
    private IReplicationFilter inputFilter;
    private IReplicationFilter outputFilter;
    private boolean activeWhenBackup = true;
    private boolean shutdownSpaceOnInitFailure = false;

    private ReplicationFilterProvider filterProvider;

    public void setInputFilter(IReplicationFilter inputFilter)
    {
        this.inputFilter = inputFilter;
    }

    public void setOutputFilter(IReplicationFilter outputFilter)
    {
        this.outputFilter = outputFilter;
    }

    public void setActiveWhenBackup(boolean activeWhenBackup)
    {
        this.activeWhenBackup = activeWhenBackup;
    }

    public void setShutdownSpaceOnInitFailure(boolean shutdownSpaceOnInitFailure)
    {
        this.shutdownSpaceOnInitFailure = shutdownSpaceOnInitFailure;
    }

    /**
     * Builds the provider from the current settings.
     */
    public void afterPropertiesSet()
    {
        filterProvider = new ReplicationFilterProvider(inputFilter, outputFilter, activeWhenBackup,
                shutdownSpaceOnInitFailure);
    }

    /**
     * Null until {@link #afterPropertiesSet()} has run.
     */
    public ReplicationFilterProvider getFilterProvider()
    {
        return filterProvider;
    }
}
