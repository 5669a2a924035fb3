/* Stand-in for the space (data grid) host (not served): a space filter with its settings. */
package com.j_spaces.core.filters;

/**
 * A space filter together with the settings the space applies it with.
 */
public class FilterProvider
{
    private final String name;
    private final ISpaceFilter filter;
    private final boolean activeWhenBackup;
    private final boolean shutdownSpaceOnInitFailure;
    private final String[] operationCodesNames;
    private final int priority;
    private final boolean securityFilter;

    public FilterProvider(String name, ISpaceFilter filter, boolean activeWhenBackup,
                          boolean shutdownSpaceOnInitFailure, String[] operationCodesNames,
                          int priority, boolean securityFilter)
    {
        this.name = name;
        this.filter = filter;
        this.activeWhenBackup = activeWhenBackup;
        this.shutdownSpaceOnInitFailure = shutdownSpaceOnInitFailure;
        this.operationCodesNames = operationCodesNames;
        this.priority = priority;
        this.securityFilter = securityFilter;
    }
}
