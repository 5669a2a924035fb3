/* Stand-in for the space (data grid) host (not served): the type of a space filter class. */
package com.j_spaces.core.filters;

/**
 * A space filter. Filter classes are named in the space's properties, loaded by name and handed
 * to the space inside a {@link FilterProvider}.
 */
public interface ISpaceFilter
{
}
