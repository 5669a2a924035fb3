/* Stand-in for the space (data grid) host (not served): looks up services registered in this JVM. */
package com.j_spaces.core.client;

import com.sun.jini.reggie.LocalRegistry;

public class LookupFinder
{
    /**
     * Waits up to the request's timeout for a service of its type in its groups.
     *
     * @return the service
     * @throws FinderException when none was found in time
     */
    public static Object find(LookupRequest request) throws FinderException
    {
        final String[] groups = request.getGroups() == null ? null : LocalRegistry.parseGroups(request.getGroups());
        final Object service;
        try
        {
            service = LocalRegistry.lookup(request.getServiceType(), groups, request.getTimeout());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new FinderException("Interrupted while looking up " + request.getServiceType().getName(), e);
        }
        if (service == null)
        {
            throw new FinderException("No " + request.getServiceType().getName() + " found in lookup groups ["
                    + request.getGroups() + "] within " + request.getTimeout() + " ms");
        }
        return service;
    }
}
