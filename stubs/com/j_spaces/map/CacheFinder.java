/* Stand-in for the space (data grid) host (not served): finds the map of a space. */
package com.j_spaces.map;

import com.j_spaces.core.client.FinderException;
import com.j_spaces.core.client.SpaceFinder;

import java.util.Properties;

public class CacheFinder
{
    /**
     * Finds (or, for an embedded URL, creates) the space as {@link SpaceFinder} does.
     *
     * @return the space proxy, which is an {@link IMap}
     */
    public static Object find(String url, Properties customProperties) throws FinderException
    {
        return SpaceFinder.find(url, customProperties);
    }
}
