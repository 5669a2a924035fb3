/* Stand-in for the space (data grid) host (not served): builds a GigaSpace. */
package org.openspaces.core;

import com.j_spaces.core.IJSpace;

import org.springframework.transaction.PlatformTransactionManager;

public class GigaSpaceConfigurer
{
    private final IJSpace space;
    private boolean clustered;
    private PlatformTransactionManager transactionManager;

    public GigaSpaceConfigurer(IJSpace space)
    {
        this.space = space;
    }

    /**
     * @param clustered whether the GigaSpace works on the cluster view of a clustered proxy (true)
     *                  or on the member alone (false, the default)
     */
    public GigaSpaceConfigurer clustered(boolean clustered)
    {
        this.clustered = clustered;
        return this;
    }

    public GigaSpaceConfigurer transactionManager(PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
        return this;
    }

    public GigaSpace create()
    {
        IJSpace target = space;
        if (!clustered && space.getDirectProxy().isClustered())
            target = space.getDirectProxy().getNonClusteredProxy();
        return new GigaSpace(target, transactionManager);
    }
}
