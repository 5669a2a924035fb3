/* Stand-in for the space (data grid) host (not served): a parsed space URL. */
package com.j_spaces.core.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.jini.core.discovery.LookupLocator;

/**
 * A space URL: protocol, host, container and space name, and the properties of its query in the
 * order given. The container "." stands for an embedded space, whose container is named after
 * the space: "&lt;space&gt;_container", followed by the cluster member id and "_&lt;backup_id&gt;"
 * when they are set and not 0 (id 2, backup 1 gives "&lt;space&gt;_container2_1").
 */
public class SpaceURL implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_LOOKUP_PORT = 4160;

    private String protocol;
    private String host;
    private String container;
    private String spaceName;
    private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    private Properties customProperties;

    SpaceURL(String protocol, String host, String container, String spaceName)
    {
        this.protocol = protocol;
        this.host = host;
        this.container = container;
        this.spaceName = spaceName;
    }

    /**
     * @return the value of a query property ("" for a bare flag), or null
     */
    public Object get(Object key)
    {
        return properties.get(key);
    }

    public String getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * Sets a query property; the value "" makes it a bare flag.
     */
    public void setProperty(String key, String value)
    {
        properties.put(key, value);
    }

    /**
     * Replaces everything before the query.
     *
     * @param protocol for example "jini:"
     */
    public void setPropertiesPrefix(String protocol, String host, String container, String spaceName)
    {
        this.protocol = protocol;
        this.host = host;
        this.container = container;
        this.spaceName = spaceName;
    }

    public String getSpaceName()
    {
        return spaceName;
    }

    public String getContainerName()
    {
        if (!isEmbedded())
            return container;

        String name = spaceName + "_container";
        final String id = getProperty("id");
        if (id != null && !id.equals("0"))
            name += id;
        final String backupId = getProperty("backup_id");
        if (backupId != null && !backupId.equals("0"))
            name += "_" + backupId;
        return name;
    }

    /**
     * @return "container:space"
     */
    public String getMemberName()
    {
        return getContainerName() + ":" + spaceName;
    }

    /**
     * @return whether the URL creates a space in its own JVM (container ".") rather than looking up
     *         an existing one
     */
    public boolean isEmbedded()
    {
        return ".".equals(container);
    }

    public String getClusterSchema()
    {
        return getProperty("cluster_schema");
    }

    /**
     * @return the "groups" property split at commas, or null
     */
    public String[] getLookupGroups()
    {
        final String groups = getProperty("groups");
        return groups == null ? null : splitList(groups);
    }

    /**
     * @return the "locators" property ("host[:port]" items split at commas), or null
     */
    public LookupLocator[] getLookupLocators()
    {
        final String locators = getProperty("locators");
        if (locators == null)
            return null;

        final String[] items = splitList(locators);
        final LookupLocator[] lookupLocators = new LookupLocator[items.length];
        for (int i = 0; i < items.length; i++)
        {
            final int colon = items[i].indexOf(':');
            if (colon == -1)
                lookupLocators[i] = new LookupLocator(items[i], DEFAULT_LOOKUP_PORT);
            else
                lookupLocators[i] = new LookupLocator(items[i].substring(0, colon),
                        Integer.parseInt(items[i].substring(colon + 1)));
        }
        return lookupLocators;
    }

    /**
     * @return the properties the space is set up with beside its URL, or null
     */
    public Properties getCustomProperties()
    {
        return customProperties;
    }

    void setCustomProperties(Properties customProperties)
    {
        this.customProperties = customProperties;
    }

    public String getURL()
    {
        final StringBuilder url = new StringBuilder();
        if (protocol.length() > 0)
            url.append(protocol).append("//").append(host);
        url.append('/').append(container).append('/').append(spaceName);

        char separator = '?';
        for (Map.Entry<String, String> property : properties.entrySet())
        {
            url.append(separator).append(property.getKey());
            if (property.getValue().length() > 0)
                url.append('=').append(property.getValue());
            separator = '&';
        }
        return url.toString();
    }

    @Override
    public SpaceURL clone()
    {
        try
        {
            final SpaceURL copy = (SpaceURL) super.clone();
            copy.properties = new LinkedHashMap<String, String>(properties);
            if (customProperties != null)
                copy.customProperties = (Properties) customProperties.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return getURL();
    }

    private static String[] splitList(String list)
    {
        final List<String> items = new ArrayList<String>();
        for (String item : list.split(","))
        {
            if (item.trim().length() > 0)
                items.add(item.trim());
        }
        return items.toArray(new String[items.size()]);
    }
}
