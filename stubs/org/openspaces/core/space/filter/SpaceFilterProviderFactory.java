/* Stand-in for the space (data grid) host (not served): builds a filter provider from bean-style settings. */
package org.openspaces.core.space.filter;

import com.j_spaces.core.filters.FilterProvider;
import com.j_spaces.core.filters.ISpaceFilter;

/**
 * Takes a filter and its settings through setters; {@link #afterPropertiesSet()} then builds the
 * {@link FilterProvider} from them. Unset settings keep their defaults: active when backup, no
 * shutdown on init failure, no operations, priority 0, not a security filter.
 */
public class SpaceFilterProviderFactory implements FilterProviderFactory
{
    private ISpaceFilter filter;
    private boolean activeWhenBackup = true;
    private boolean shutdownSpaceOnInitFailure = false;
    private String[] operationCodesNames = new String[0];
    private int priority = 0;
    private boolean securityFilter = false;

    private FilterProvider filterProvider;

    public void setFilter(ISpaceFilter filter)
    {
        this.filter = filter;
    }

    public void setActiveWhenBackup(boolean activeWhenBackup)
    {
        this.activeWhenBackup = activeWhenBackup;
    }

    public void setShutdownSpaceOnInitFailure(boolean shutdownSpaceOnInitFailure)
    {
        this.shutdownSpaceOnInitFailure = shutdownSpaceOnInitFailure;
    }

    public void setOperationCodesNames(String[] operationCodesNames)
    {
        this.operationCodesNames = operationCodesNames;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setSecurityFilter(boolean securityFilter)
    {
        this.securityFilter = securityFilter;
    }

    /**
     * Builds the provider from the current settings; the filter's class name names it.
     */
    public void afterPropertiesSet()
    {
        filterProvider = new FilterProvider(filter.getClass().getName(), filter, activeWhenBackup,
                shutdownSpaceOnInitFailure, operationCodesNames, priority, securityFilter);
    }

    /**
     * Null until {@link #afterPropertiesSet()} has run.
     */
    public FilterProvider getFilterProvider()
    {
        return filterProvider;
    }
}
