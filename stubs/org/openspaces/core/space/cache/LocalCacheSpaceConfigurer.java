/* Stand-in for the space (data grid) host (not served): builds a local cache proxy of a space. */
package org.openspaces.core.space.cache;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.FinderException;
import com.j_spaces.core.client.SpaceFinder;

import org.springframework.dao.DataAccessResourceFailureException;

public class LocalCacheSpaceConfigurer
{
    /**
     * How the cache learns of changes in the space: on pull (URL updateMode 1) or pushed (2).
     */
    public enum UpdateMode
    {
        PULL, PUSH
    }

    private final IJSpace space;
    private UpdateMode updateMode = UpdateMode.PULL;

    public LocalCacheSpaceConfigurer(IJSpace space)
    {
        this.space = space;
    }

    public LocalCacheSpaceConfigurer updateMode(UpdateMode updateMode)
    {
        this.updateMode = updateMode;
        return this;
    }

    /**
     * Looks the space member up with the "useLocalCache" flag.
     *
     * @return the local cache proxy of the space
     */
    public IJSpace create()
    {
        final String url = "jini://*/" + space.getContainerName() + "/" + space.getName() + "?useLocalCache&updateMode="
                + (updateMode == UpdateMode.PULL ? 1 : 2);
        try
        {
            return (IJSpace) SpaceFinder.find(url);
        }
        catch (FinderException e)
        {
            throw new DataAccessResourceFailureException("Failed to create a local cache of " + space, e);
        }
    }
}
