/* Stand-in for the space (data grid) host (not served): the lookup settings of this JVM. */
package com.mileren.internal.lookup;

public class LookupUtils
{
    /**
     * The system property that holds the lookup groups, comma separated.
     */
    private static final String GROUPS_PROPERTY = "com.gs.jini_lus.groups";

    /**
     * @return the lookup groups of this JVM (comma separated), or null when none is set
     */
    public static String getGroups()
    {
        return System.getProperty(GROUPS_PROPERTY);
    }

    public static void setGroups(String groups)
    {
        System.setProperty(GROUPS_PROPERTY, groups);
    }
}
