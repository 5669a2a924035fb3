/* Stand-in for Jini lookup (not served): the services registered in this JVM, by lookup group. */
package com.sun.jini.reggie;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The registry that the in-JVM lookup service stands for. Services started in this JVM register
 * here under their lookup groups, and lookups by type and groups find them here.
 */
public class LocalRegistry
{
    private static final List<Registration> _registrations = new ArrayList<Registration>();

    private static final class Registration
    {
        final Object service;
        final String[] groups;

        Registration(Object service, String[] groups)
        {
            this.service = service;
            this.groups = groups;
        }

        /**
         * @param lookupGroups the groups asked for; null means all groups
         */
        boolean inGroups(String[] lookupGroups)
        {
            if (lookupGroups == null)
                return true;
            for (String lookupGroup : lookupGroups)
            {
                for (String group : groups)
                {
                    if (group.equals(lookupGroup))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Registers a service as a member of the given groups.
     */
    public static void register(Object service, String[] groups)
    {
        synchronized (_registrations)
        {
            _registrations.add(new Registration(service, groups));
            _registrations.notifyAll();
        }
    }

    /**
     * Finds the first registered service of the given type in any of the given groups, waiting up
     * to timeout milliseconds for one to be registered.
     *
     * @param groups the groups to search; null searches all groups
     * @return the service, or null if none was registered in time
     */
    public static Object lookup(Class type, String[] groups, long timeout) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + timeout;
        synchronized (_registrations)
        {
            while (true)
            {
                for (Registration registration : _registrations)
                {
                    if (type.isInstance(registration.service) && registration.inGroups(groups))
                        return registration.service;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                _registrations.wait(left);
            }
        }
    }

    /**
     * Splits a comma separated group list (as kept by the lookup settings) into group names.
     *
     * @return the trimmed names; an empty array for null
     */
    public static String[] parseGroups(String groups)
    {
        List<String> names = new ArrayList<String>();
        if (groups != null)
        {
            StringTokenizer tokens = new StringTokenizer(groups, ",");
            while (tokens.hasMoreTokens())
            {
                String name = tokens.nextToken().trim();
                if (name.length() > 0)
                    names.add(name);
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
