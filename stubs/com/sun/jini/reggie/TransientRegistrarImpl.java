/* Stand-in for the Jini lookup service (not served): an in-JVM registrar holding a real port. */
package com.sun.jini.reggie;

import com.mileren.internal.lookup.LookupUtils;
import com.sun.jini.start.LifeCycle;
import com.sun.jini.start.ServiceProxyAccessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.MarshalledObject;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;

/**
 * A lookup service for this JVM. It listens on a free port of 127.0.0.1, which its locator names,
 * and is a member of the lookup groups set when it starts. Services of this JVM are found through
 * {@link LocalRegistry}; the registrar's service id and its own register, lookup and event methods
 * are not offered.
 */
public class TransientRegistrarImpl implements ServiceProxyAccessor, ServiceRegistrar
{
    private final ServerSocket _serverSocket;
    private final String[] _groups;

    /**
     * @param configArgs the service configuration; not read
     * @param lifeCycle not used
     */
    TransientRegistrarImpl(String[] configArgs, LifeCycle lifeCycle) throws IOException
    {
        // Nothing ever accepts on this socket, so a unicast discovery request to the locator gets
        // no answer, unlike Reggie, which answers with its registrar.
        _serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        _groups = LocalRegistry.parseGroups(LookupUtils.getGroups());
    }

    public Object getServiceProxy()
    {
        return this;
    }

    public ServiceID getServiceID()
    {
        throw new UnsupportedOperationException("getServiceID is not offered by the in-JVM lookup service");
    }

    public LookupLocator getLocator()
    {
        return new LookupLocator(_serverSocket.getInetAddress().getHostAddress(), _serverSocket.getLocalPort());
    }

    public String[] getGroups()
    {
        return _groups;
    }

    public ServiceRegistration register(ServiceItem item, long leaseDuration)
    {
        throw new UnsupportedOperationException("register is not offered by the in-JVM lookup service");
    }

    public Object lookup(ServiceTemplate tmpl)
    {
        throw new UnsupportedOperationException("lookup is not offered by the in-JVM lookup service");
    }

    public ServiceMatches lookup(ServiceTemplate tmpl, int maxMatches)
    {
        throw new UnsupportedOperationException("lookup is not offered by the in-JVM lookup service");
    }

    public EventRegistration notify(ServiceTemplate tmpl, int transitions, RemoteEventListener listener,
        MarshalledObject handback, long leaseDuration)
    {
        throw new UnsupportedOperationException("notify is not offered by the in-JVM lookup service");
    }

    public Class[] getEntryClasses(ServiceTemplate tmpl)
    {
        throw new UnsupportedOperationException("getEntryClasses is not offered by the in-JVM lookup service");
    }

    public Object[] getFieldValues(ServiceTemplate tmpl, int setIndex, String field)
    {
        throw new UnsupportedOperationException("getFieldValues is not offered by the in-JVM lookup service");
    }

    public Class[] getServiceTypes(ServiceTemplate tmpl, String prefix)
    {
        throw new UnsupportedOperationException("getServiceTypes is not offered by the in-JVM lookup service");
    }
}
