/* Stand-in for the space (data grid) host (not served): checks of space URL values. */
package com.j_spaces.core.client;

public class SpaceURLValidator
{
    /**
     * Splits a total_members value: "2,1" gives {"2", "1"} (partitions, backups per partition),
     * "3" gives {"3"}.
     */
    public static String[] getClusterMembers(String totalMembers)
    {
        String[] members = totalMembers.split(",");
        for (int i = 0; i < members.length; i++)
        {
            members[i] = members[i].trim();
        }
        return members;
    }
}
