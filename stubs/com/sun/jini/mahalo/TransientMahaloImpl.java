/* Stand-in for the Jini transaction manager service (not served): starts a LocalTxnManager. */
package com.sun.jini.mahalo;

import com.mileren.internal.lookup.LookupUtils;
import com.sun.jini.reggie.LocalRegistry;
import com.sun.jini.start.LifeCycle;
import com.sun.jini.start.ServiceProxyAccessor;

/**
 * The transaction manager service. On start it registers its manager in this JVM's lookup
 * registry under the lookup groups set at that time, so it is found by group.
 */
public class TransientMahaloImpl implements ServiceProxyAccessor
{
    private final LocalTxnManager _txnManager = new LocalTxnManager();

    /**
     * @param configArgs the service configuration; not read
     * @param lifeCycle not used
     */
    TransientMahaloImpl(String[] configArgs, LifeCycle lifeCycle)
    {
        // Registers in this JVM only, not through Jini discovery.
        LocalRegistry.register(_txnManager, LocalRegistry.parseGroups(LookupUtils.getGroups()));
    }

    /**
     * @return the transaction manager, which is also {@link net.jini.admin.Administrable}
     */
    public Object getServiceProxy()
    {
        return _txnManager;
    }
}
