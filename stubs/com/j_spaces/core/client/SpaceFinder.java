/* Stand-in for the space (data grid) host (not served): finds or creates spaces in this JVM. */
package com.j_spaces.core.client;

import java.net.MalformedURLException;
import java.util.Properties;

/**
 * An embedded URL ("/./space?...") creates the space in this JVM, or returns the member of that
 * name that is already there; any other URL ("jini://host/container/space?...") finds a member
 * of this JVM, a container "*" standing for any container. A URL with the flag "useLocalCache"
 * gives a local cache proxy of the space.
 */
public class SpaceFinder
{
    /**
     * @return the space proxy ({@link com.j_spaces.core.IJSpace})
     */
    public static Object find(String url) throws FinderException
    {
        return find(url, null);
    }

    /**
     * @param customProperties the properties a new space is set up with, or null
     */
    public static Object find(String url, Properties customProperties) throws FinderException
    {
        final SpaceURL spaceUrl;
        try
        {
            spaceUrl = SpaceURLParser.parseURL(url);
        }
        catch (MalformedURLException e)
        {
            throw new FinderException("Malformed space URL [" + url + "]", e);
        }
        return LocalSpace.find(spaceUrl, customProperties, null, null);
    }

    public static Object find(SpaceURL url) throws FinderException
    {
        return LocalSpace.find(url, null, null, null);
    }
}
