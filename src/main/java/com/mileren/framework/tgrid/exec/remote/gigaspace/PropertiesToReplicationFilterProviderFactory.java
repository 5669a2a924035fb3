/*
 * Builds up to two replication filter provider factories from a Properties object for callers to
 * iterate. The constructor checks inputReplicationFilter before outputReplicationFilter, so when
 * both are set the input factory comes first. Each inner factory loads the named
 * IReplicationFilter class with the context class loader, installs the new instance on the side
 * that matches its direction, applies optional settings prefixed by the direction key, and then
 * initializes itself.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.j_spaces.core.cluster.IReplicationFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.openspaces.core.space.filter.replication.DefaultReplicationFilterProviderFactory;
import org.openspaces.core.space.filter.replication.ReplicationFilterProviderFactory;

public class PropertiesToReplicationFilterProviderFactory
        implements Iterable<ReplicationFilterProviderFactory> {

    private final List<ReplicationFilterProviderFactory> replicationFilterProviderFactoryList;

    /**
     * These key names serve both as direction tags for the inner factory and as prefixes for its
     * settings, e.g. outputReplicationFilter.activeWhenBackup.
     */
    private static final String OUTPUT_REPLICATION_FILTER = "outputReplicationFilter";
    private static final String INPUT_REPLICATION_FILTER = "inputReplicationFilter";


    public PropertiesToReplicationFilterProviderFactory(Properties properties) throws Exception {

        this.replicationFilterProviderFactoryList = new ArrayList<ReplicationFilterProviderFactory>();

        String inputReplicationFilter = null;
        String outputReplicationFilter = null;

        if (properties.containsKey(INPUT_REPLICATION_FILTER)) {
            inputReplicationFilter = properties.getProperty(INPUT_REPLICATION_FILTER);
            // When both keys are present, two separate factories are built, each with only one
            // filter side set.
            this.replicationFilterProviderFactoryList.add(
                    new PropertyToReplicationFilterProviderFactory(inputReplicationFilter, INPUT_REPLICATION_FILTER, properties));
        }

        if (properties.containsKey(OUTPUT_REPLICATION_FILTER)) {
            outputReplicationFilter = properties.getProperty(OUTPUT_REPLICATION_FILTER);
            this.replicationFilterProviderFactoryList.add(
                    new PropertyToReplicationFilterProviderFactory(outputReplicationFilter, OUTPUT_REPLICATION_FILTER, properties));
        }

    }

    @Override
    public Iterator<ReplicationFilterProviderFactory> iterator() {
        return this.replicationFilterProviderFactoryList.iterator();
    }

    public class PropertyToReplicationFilterProviderFactory extends DefaultReplicationFilterProviderFactory {

        public PropertyToReplicationFilterProviderFactory(String filter, String direction,
                                               Properties properties) throws Exception {

            // Throws if the class is missing, is not an IReplicationFilter, or has no usable
            // no-arg constructor; the exception leaves the outer constructor.
            Class<? extends IReplicationFilter> spaceReplicationFilter = Thread.currentThread().getContextClassLoader().loadClass(filter).asSubclass(IReplicationFilter.class);
            IReplicationFilter newInstance = spaceReplicationFilter.newInstance();

            if (INPUT_REPLICATION_FILTER.equals(direction)) {
                setInputFilter(newInstance);
            }
            else if (OUTPUT_REPLICATION_FILTER.equals(direction)){
                setOutputFilter(newInstance);
            }
            else {
                // The outer constructor passes only the two constants, so this branch is reached
                // only when the inner class is built elsewhere with another direction.
                throw new IllegalArgumentException("unknown replication filter direction : " + direction);
            }

            String property = null;

            property = properties.getProperty(direction + ".activeWhenBackup");
            if (property != null) {
                setActiveWhenBackup(Boolean.valueOf(property));
            }

            property = properties.getProperty(direction + ".shutdownSpaceOnInitFailure");
            if (property != null) {
                setShutdownSpaceOnInitFailure(Boolean.valueOf(property));
            }

            // Called after the direction and optional settings are applied, so initialization sees
            // them.
            super.afterPropertiesSet();
        }
    }

}
