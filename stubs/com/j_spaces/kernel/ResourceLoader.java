/* Stand-in for the space (data grid) host (not served): finds resources on the class path. */
package com.j_spaces.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Looks resources up through the thread's context class loader, then through the loader of this
 * class. Each lookup returns null when the resource is not found.
 */
public class ResourceLoader
{
    private static final String SERVICES_CONFIG = "services.config";

    public static URL getResourceURL(String name)
    {
        URL url = null;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null)
        {
            url = contextLoader.getResource(name);
        }
        if (url == null)
        {
            url = ResourceLoader.class.getClassLoader().getResource(name);
        }
        return url;
    }

    public static InputStream getResourceStream(String name) throws IOException
    {
        URL url = getResourceURL(name);
        return url == null ? null : url.openStream();
    }

    /**
     * The Jini services configuration "services.config".
     */
    public static URL getServicesConfigUrl()
    {
        return getResourceURL(SERVICES_CONFIG);
    }

    /**
     * Loads a properties resource named as given or, failing that, with ".properties" added.
     */
    public static Properties findCustomPropertiesObj(String name) throws IOException
    {
        URL url = getResourceURL(name);
        if (url == null && !name.endsWith(".properties"))
        {
            url = getResourceURL(name + ".properties");
        }
        if (url == null)
        {
            return null;
        }
        Properties properties = new Properties();
        InputStream in = url.openStream();
        try
        {
            properties.load(in);
        }
        finally
        {
            in.close();
        }
        return properties;
    }
}
