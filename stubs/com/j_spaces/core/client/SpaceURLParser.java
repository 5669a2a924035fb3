/* Stand-in for the space (data grid) host (not served): parses space URLs. */
package com.j_spaces.core.client;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

public class SpaceURLParser
{
    /**
     * Parses "/./space?query" (an embedded space) or "protocol://host/container/space?query", for
     * example "jini://*&#47;container/space?groups=g" or "java://host:port/./space". The query is
     * "key=value" pairs and bare flags (such as "useLocalCache") joined by '&amp;'.
     */
    public static SpaceURL parseURL(String url) throws MalformedURLException
    {
        if (url == null || url.length() == 0)
            throw new MalformedURLException("Empty space URL");

        String path = url;
        String query = null;
        final int queryStart = url.indexOf('?');
        if (queryStart != -1)
        {
            path = url.substring(0, queryStart);
            query = url.substring(queryStart + 1);
        }

        String protocol = "";
        String host = "";
        String containerAndSpace;
        if (path.startsWith("/"))
        {
            containerAndSpace = path.substring(1);
        }
        else
        {
            final int protocolEnd = path.indexOf("://");
            final int hostEnd = protocolEnd == -1 ? -1 : path.indexOf('/', protocolEnd + 3);
            if (hostEnd == -1)
                throw new MalformedURLException("Space URL [" + url + "] is not of the form protocol://host/container/space");
            protocol = path.substring(0, protocolEnd + 1);
            host = path.substring(protocolEnd + 3, hostEnd);
            containerAndSpace = path.substring(hostEnd + 1);
        }

        final int slash = containerAndSpace.indexOf('/');
        if (slash <= 0 || slash == containerAndSpace.length() - 1 || containerAndSpace.indexOf('/', slash + 1) != -1)
            throw new MalformedURLException("Space URL [" + url + "] does not name a container and a space");

        final SpaceURL spaceUrl = new SpaceURL(protocol, host, containerAndSpace.substring(0, slash),
                containerAndSpace.substring(slash + 1));
        if (query != null)
        {
            final StringTokenizer properties = new StringTokenizer(query, "&");
            while (properties.hasMoreTokens())
            {
                final String property = properties.nextToken();
                final int eq = property.indexOf('=');
                if (eq == -1)
                    spaceUrl.setProperty(property, "");
                else
                    spaceUrl.setProperty(property.substring(0, eq), property.substring(eq + 1));
            }
        }
        return spaceUrl;
    }
}
