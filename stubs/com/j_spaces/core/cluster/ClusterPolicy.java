/* Stand-in for the space (data grid) host (not served): the cluster policy of a space. */
package com.j_spaces.core.cluster;

import com.mileren.cluster.replication.MirrorServiceConfig;

/**
 * The cluster settings of a cluster member, as its admin reports them.
 */
public class ClusterPolicy
{
    /**
     * The fail-over policy; null when the cluster has none.
     */
    public FailOverPolicy m_FailOverPolicy;

    private final ReplicationPolicy replicationPolicy;

    public ClusterPolicy(FailOverPolicy failOverPolicy, ReplicationPolicy replicationPolicy)
    {
        this.m_FailOverPolicy = failOverPolicy;
        this.replicationPolicy = replicationPolicy;
    }

    public boolean isFailbackEnabled()
    {
        return m_FailOverPolicy != null && m_FailOverPolicy.failBack;
    }

    /**
     * @return the replication policy, or null when the member replicates to no one
     */
    public ReplicationPolicy getReplicationPolicy()
    {
        return replicationPolicy;
    }

    public static class FailOverPolicy
    {
        private final boolean failBack;

        public FailOverPolicy(boolean failBack)
        {
            this.failBack = failBack;
        }
    }

    public static class ReplicationPolicy
    {
        private final MirrorServiceConfig mirrorServiceConfig;

        /**
         * @param mirrorServiceConfig the mirror replicated to, or null
         */
        public ReplicationPolicy(MirrorServiceConfig mirrorServiceConfig)
        {
            this.mirrorServiceConfig = mirrorServiceConfig;
        }

        public MirrorServiceConfig getMirrorServiceConfig()
        {
            return mirrorServiceConfig;
        }
    }
}
