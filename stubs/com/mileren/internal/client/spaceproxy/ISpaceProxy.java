/* Stand-in for the space (data grid) host (not served): the space proxy as the platform sees it. */
package com.mileren.internal.client.spaceproxy;

import com.j_spaces.core.IJSpace;
import com.mileren.internal.metadata.ITypeDesc;

import java.rmi.RemoteException;

public interface ISpaceProxy extends IJSpace
{
    /**
     * @return whether this proxy is the cluster view of a cluster member
     */
    boolean isClustered();

    /**
     * @return the cluster view of this member (a plain proxy when the space is not clustered)
     */
    IJSpace getClusteredProxy();

    /**
     * @return a proxy of this member alone
     */
    IJSpace getNonClusteredProxy();

    /**
     * Shuts the space down: it leaves this JVM and its operations fail from then on.
     */
    void shutdown() throws RemoteException;

    void registerTypeDescriptor(ITypeDesc typeDesc);
}
