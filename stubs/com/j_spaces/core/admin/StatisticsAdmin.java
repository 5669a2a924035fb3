/* Stand-in for the space (data grid) host (not served): the statistics view of a space. */
package com.j_spaces.core.admin;

import java.rmi.RemoteException;

public interface StatisticsAdmin
{
    /**
     * @return the statistics as they are at the time of the call
     */
    StatisticsHolder getHolder() throws RemoteException;

    class StatisticsHolder
    {
        private final ReplicationStatistics replicationStatistics;

        public StatisticsHolder(ReplicationStatistics replicationStatistics)
        {
            this.replicationStatistics = replicationStatistics;
        }

        public ReplicationStatistics getReplicationStatistics()
        {
            return replicationStatistics;
        }
    }

    class ReplicationStatistics
    {
        private final OutgoingReplication outgoingReplication;

        public ReplicationStatistics(OutgoingReplication outgoingReplication)
        {
            this.outgoingReplication = outgoingReplication;
        }

        public OutgoingReplication getOutgoingReplication()
        {
            return outgoingReplication;
        }
    }

    class OutgoingReplication
    {
        private final long redoLogSize;
        private final long numOfPacketsToReplicate;

        /**
         * @param redoLogSize the changes kept until every target has them
         * @param numOfPacketsToReplicate the changes still to be sent, counted once per target
         */
        public OutgoingReplication(long redoLogSize, long numOfPacketsToReplicate)
        {
            this.redoLogSize = redoLogSize;
            this.numOfPacketsToReplicate = numOfPacketsToReplicate;
        }

        public long getRedoLogSize()
        {
            return redoLogSize;
        }

        public long getNumOfPacketsToReplicate()
        {
            return numOfPacketsToReplicate;
        }
    }
}
