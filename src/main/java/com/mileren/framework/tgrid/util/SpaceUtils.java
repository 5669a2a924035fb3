package com.mileren.framework.tgrid.util;

import com.mileren.internal.lookup.LookupUtils;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceURL;
import com.j_spaces.core.client.SpaceURLParser;

import java.net.MalformedURLException;

import net.jini.core.discovery.LookupLocator;

import org.openspaces.core.space.UrlSpaceConfigurer;

/**
 * Lookup of spaces by their finder URL, a jini URL of any host ("*") naming the member's container
 * and space, so that a proxy is got by the member it stands for.
 */
public class SpaceUtils
{
    private SpaceUtils()
    {
    }

    /**
     * Builds the URL by which the given space is looked up: a jini URL of any host ("*") with the
     * space's container and name, the space's lookup groups (those of this JVM when its URL names
     * none) and its lookup locators, if any.
     */
    public static SpaceURL getJiniLookupURL(IJSpace space)
    {
        final SpaceURL spaceUrl = space.getURL();
        // Container and name come from the space itself, not from its URL.
        String url = "jini://*/" + space.getContainerName() + "/" + space.getName();

        String groups = spaceUrl.getProperty("groups");
        if (groups == null)
        {
            groups = LookupUtils.getGroups();
        }
        if (groups != null)
        {
            // The URL has no properties yet, so the groups are simply appended.
            url = SpaceUrlUtils.setPropertyInUrl(url, "groups", groups);
        }

        final String locators = spaceUrl.getProperty("locators");
        if (locators != null)
        {
            url = SpaceUrlUtils.setPropertyInUrl(url, "locators", locators);
        }

        try
        {
            return SpaceURLParser.parseURL(url);
        }
        catch (MalformedURLException e)
        {
            // Rethrown unchecked, with the built URL in the message.
            throw new IllegalArgumentException("Cannot build the lookup URL [" + url + "] of space " + space, e);
        }
    }

    /**
     * Looks the given space up again by its finder URL: the lookup groups and locators stored with
     * the space go to a new configurer, which finds the member by container and space name.
     *
     * @param space the IJSpace to fetch the url from
     * @return the proxy found
     */
    public static IJSpace findIJSpaceWithFinderURL(IJSpace space)
    {
        final SpaceURL spaceURL = getJiniLookupURL(space);
        // A fresh URL: only container and space name are taken from the lookup URL; groups and
        // locators go through the configurer calls below.
        final UrlSpaceConfigurer configurer = new UrlSpaceConfigurer("jini://*/"
                + spaceURL.getContainerName() + "/" + spaceURL.getSpaceName());
        // Either array may be null, in which case that part of the filter is not applied.
        if (spaceURL.getLookupGroups() != null)
        {
            for (String grp : spaceURL.getLookupGroups())
            {
                configurer.lookupGroups(grp);
            }
        }
        if (spaceURL.getLookupLocators() != null)
        {
            for (LookupLocator lctr : spaceURL.getLookupLocators())
            {
                // Each locator is passed as "host:port", for example "h1:4174".
                configurer.lookupLocators(lctr.getHost() + ":" + lctr.getPort());
            }
        }
        return configurer.space();
    }
}
