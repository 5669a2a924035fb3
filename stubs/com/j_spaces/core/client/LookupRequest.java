/* Stand-in for the space (data grid) host (not served): what a service lookup asks for. */
package com.j_spaces.core.client;

public class LookupRequest
{
    private final Class<?> serviceType;
    private String groups;
    private long timeout;

    private LookupRequest(Class<?> serviceType)
    {
        this.serviceType = serviceType;
    }

    /**
     * @return a request for a Jini transaction manager
     */
    public static LookupRequest TransactionManager()
    {
        return new LookupRequest(net.jini.core.transaction.server.TransactionManager.class);
    }

    /**
     * @param groups comma separated lookup groups; null for all groups
     */
    public LookupRequest setGroups(String groups)
    {
        this.groups = groups;
        return this;
    }

    /**
     * @param timeout how long to wait for the service, in milliseconds
     */
    public LookupRequest setTimeout(long timeout)
    {
        this.timeout = timeout;
        return this;
    }

    Class<?> getServiceType()
    {
        return serviceType;
    }

    String getGroups()
    {
        return groups;
    }

    long getTimeout()
    {
        return timeout;
    }
}
