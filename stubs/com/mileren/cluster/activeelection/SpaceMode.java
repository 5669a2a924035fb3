/* Stand-in for the space (data grid) host (not served): the role of a cluster member. */
package com.mileren.cluster.activeelection;

public enum SpaceMode
{
    PRIMARY, BACKUP
}
