package com.mileren.framework.tgrid.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the properties of a space URL string, the "key=value" pairs and bare flags after its '?',
 * joined by '&amp;'. For example, setting "groups" to "g1" on "/./space" gives "/./space?groups=g1",
 * and setting "useLocalCache" to null on that gives "/./space?groups=g1&amp;useLocalCache".
 */
public class SpaceUrlUtils
{
    private SpaceUrlUtils()
    {
    }

    /**
     * Sets a property, replacing its value when the URL already has it.
     *
     * @see #setPropertyInUrl(String, String, String, boolean)
     */
    public static String setPropertyInUrl(String url, String key, String value)
    {
        return setPropertyInUrl(url, key, value, true);
    }

    /**
     * Sets a property of the URL. A property the URL does not have yet is appended.
     *
     * @param value the value, or null to set the key as a bare flag
     * @param override whether a property the URL already has gets the new value; when false, the
     *        URL is returned as it is, so a value given in the URL wins
     * @return the URL with the property
     */
    public static String setPropertyInUrl(String url, String key, String value, boolean override)
    {
        final String property = (value == null) ? key : key + "=" + value;
        // Only the first '?' splits base from query; a later '?' stays part of a property.
        final int queryStart = url.indexOf('?');
        if (queryStart == -1)
        {
            return url + "?" + property;
        }

        final List<String> properties = splitProperties(url.substring(queryStart + 1));
        // Matched by name only: "groups" finds "groups=a" and a bare "groups" flag, but not
        // "groupsX".
        final int index = indexOfProperty(properties, key);
        if (index == -1)
        {
            // Appended last, keeping the order of the properties already there.
            properties.add(property);
        }
        else if (override)
        {
            // Only the first occurrence is replaced; later duplicates stay.
            properties.set(index, property);
        }
        else
        {
            // Returned untouched, so empty pairs as in "a=1&&b=2", which a rewrite would drop, are
            // kept here.
            return url;
        }
        return joinProperties(url.substring(0, queryStart), properties);
    }

    /**
     * Removes every occurrence of a property (with a value or as a flag); the '?' goes too when no
     * property is left.
     *
     * @return the URL without the property
     */
    public static String deletePropertyFromUrl(String url, String key)
    {
        final int queryStart = url.indexOf('?');
        if (queryStart == -1)
        {
            return url;
        }

        final List<String> properties = splitProperties(url.substring(queryStart + 1));
        int index = indexOfProperty(properties, key);
        if (index == -1)
        {
            return url;
        }
        // The search restarts after each removal, since indices shift; every duplicate goes.
        while (index != -1)
        {
            properties.remove(index);
            index = indexOfProperty(properties, key);
        }
        // E.g. "/./space?groups=g1" without groups gives "/./space".
        return joinProperties(url.substring(0, queryStart), properties);
    }

    private static List<String> splitProperties(String query)
    {
        final List<String> properties = new ArrayList<String>();
        for (String property : query.split("&"))
        {
            // Empty pieces from "&&" or a leading or trailing '&' are dropped, so they never
            // survive a rewrite.
            if (property.length() > 0)
            {
                properties.add(property);
            }
        }
        return properties;
    }

    /**
     * @return the index of the first property named key, or -1
     */
    private static int indexOfProperty(List<String> properties, String key)
    {
        for (int i = 0; i < properties.size(); i++)
        {
            final String property = properties.get(i);
            final int eq = property.indexOf('=');
            final String name = (eq == -1) ? property : property.substring(0, eq);
            if (name.equals(key))
            {
                return i;
            }
        }
        return -1;
    }

    private static String joinProperties(String base, List<String> properties)
    {
        final StringBuilder url = new StringBuilder(base);
        for (int i = 0; i < properties.size(); i++)
        {
            // '?' before the first property, '&' before the rest; an empty list gives the base
            // alone.
            url.append(i == 0 ? '?' : '&').append(properties.get(i));
        }
        return url.toString();
    }
}
