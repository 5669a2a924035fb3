/* Stand-in for the space (data grid) host (not served): the mirror service a cluster replicates to. */
package com.mileren.cluster.replication;

/**
 * Names the mirror member of a cluster's replication (e.g.
 * "mirror-service_container:mirror-service").
 */
public class MirrorServiceConfig
{
    private final String memberName;

    public MirrorServiceConfig(String memberName)
    {
        this.memberName = memberName;
    }

    /**
     * Whether the replication target of that member name is the mirror.
     */
    public boolean isMirrorTarget(String targetMemberName)
    {
        return memberName.equals(targetMemberName);
    }
}
