/* Stand-in for the space (data grid) host (not served): the map view of a space. */
package com.j_spaces.map;

import com.j_spaces.core.IJSpace;

/**
 * A key/value map kept by a space. The operations fail with an IllegalStateException when the
 * space cannot be reached.
 */
public interface IMap
{
    Object put(Object key, Object value);

    Object get(Object key);

    /**
     * @return the space that holds the map, without a local cache
     */
    IJSpace getMasterSpace();

    void setVersioned(boolean versioned);
}
