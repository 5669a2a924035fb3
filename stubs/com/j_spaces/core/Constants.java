/* Stand-in for the space (data grid) host (not served): constants of the space platform. */
package com.j_spaces.core;

public interface Constants
{
    interface LookupManager
    {
        /**
         * The lookup group used when none is set.
         */
        String LOOKUP_GROUP_DEFAULT = "mileren";
    }
}
