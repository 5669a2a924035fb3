/* Stand-in for the space (data grid) host (not served): gives a space its filter provider. */
package org.openspaces.core.space.filter;

import com.j_spaces.core.filters.FilterProvider;

/**
 * Gives the filter provider a space is configured with.
 */
public interface FilterProviderFactory
{
    FilterProvider getFilterProvider();
}
