/* Stand-in for the space (data grid) host (not served): creates or finds a space by URL. */
package org.openspaces.core.space;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.LocalSpace;
import com.j_spaces.core.client.SpaceURL;
import com.j_spaces.core.client.SpaceURLParser;
import com.mileren.datasource.SpaceDataSource;
import com.mileren.sync.SpaceSynchronizationEndpoint;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.openspaces.core.space.filter.FilterProviderFactory;
import org.openspaces.core.space.filter.replication.ReplicationFilterProviderFactory;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Gets the space of a URL in this JVM, as {@link com.j_spaces.core.client.SpaceFinder} does: an
 * embedded URL creates it (or returns the member of that name already there), any other URL finds
 * an existing member. A new space loads its entries from the data source and passes its changes
 * to the synchronization endpoint. Filters, replication filters and the cache policy are kept with
 * the configurer; the in-JVM space runs no filters and keeps its entries in memory.
 */
public class UrlSpaceConfigurer
{
    private final String url;
    private final Properties properties = new Properties();
    private final List<String> lookupGroups = new ArrayList<String>();
    private final List<String> lookupLocators = new ArrayList<String>();
    private final List<FilterProviderFactory> filterProviders = new ArrayList<FilterProviderFactory>();
    private ReplicationFilterProviderFactory replicationFilterProvider;
    private BlobStoreDataCachePolicy cachePolicy;
    private SpaceDataSource spaceDataSource;
    private SpaceSynchronizationEndpoint spaceSynchronizationEndpoint;
    private SpaceURL spaceUrl;
    private IJSpace space;

    public UrlSpaceConfigurer(String url)
    {
        this.url = url;
    }

    public UrlSpaceConfigurer addProperties(Properties properties)
    {
        this.properties.putAll(properties);
        return this;
    }

    public UrlSpaceConfigurer addFilterProvider(FilterProviderFactory filterProvider)
    {
        filterProviders.add(filterProvider);
        return this;
    }

    public UrlSpaceConfigurer replicationFilterProvider(ReplicationFilterProviderFactory replicationFilterProvider)
    {
        this.replicationFilterProvider = replicationFilterProvider;
        return this;
    }

    public UrlSpaceConfigurer cachePolicy(BlobStoreDataCachePolicy cachePolicy)
    {
        this.cachePolicy = cachePolicy;
        return this;
    }

    public UrlSpaceConfigurer spaceDataSource(SpaceDataSource spaceDataSource)
    {
        this.spaceDataSource = spaceDataSource;
        return this;
    }

    public UrlSpaceConfigurer spaceSynchronizationEndpoint(SpaceSynchronizationEndpoint spaceSynchronizationEndpoint)
    {
        this.spaceSynchronizationEndpoint = spaceSynchronizationEndpoint;
        return this;
    }

    /**
     * Adds lookup groups; they replace the groups of the URL.
     */
    public UrlSpaceConfigurer lookupGroups(String... groups)
    {
        for (String group : groups)
            lookupGroups.add(group);
        return this;
    }

    /**
     * Adds lookup locators ("host:port"); they replace the locators of the URL.
     */
    public UrlSpaceConfigurer lookupLocators(String... locators)
    {
        for (String locator : locators)
            lookupLocators.add(locator);
        return this;
    }

    /**
     * @return the space, got on the first call
     * @throws DataAccessResourceFailureException when the URL is malformed or names no space of
     *         this JVM
     */
    public IJSpace space()
    {
        if (space == null)
        {
            try
            {
                spaceUrl = SpaceURLParser.parseURL(url);
                if (!lookupGroups.isEmpty())
                    spaceUrl.setProperty("groups", join(lookupGroups));
                if (!lookupLocators.isEmpty())
                    spaceUrl.setProperty("locators", join(lookupLocators));
                space = LocalSpace.find(spaceUrl, properties.isEmpty() ? null : properties, spaceDataSource,
                        spaceSynchronizationEndpoint);
            }
            catch (Exception e)
            {
                throw new DataAccessResourceFailureException("Failed to get space [" + url + "]", e);
            }
        }
        return space;
    }

    /**
     * Shuts down the space of an embedded URL; a looked-up space is left running.
     */
    public void destroy() throws RemoteException
    {
        if (space != null && spaceUrl.isEmbedded())
            space.getDirectProxy().shutdown();
        space = null;
    }

    private static String join(List<String> items)
    {
        final StringBuilder joined = new StringBuilder();
        for (String item : items)
        {
            if (joined.length() > 0)
                joined.append(',');
            joined.append(item);
        }
        return joined.toString();
    }

    @Override
    public String toString()
    {
        return "UrlSpaceConfigurer [" + url + "]";
    }
}
