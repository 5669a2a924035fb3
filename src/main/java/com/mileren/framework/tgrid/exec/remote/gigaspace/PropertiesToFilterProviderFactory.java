/*
 * Turns a Properties object into space filter provider factories that callers can iterate. The
 * constructor reads the class names listed under "filterProviders" and builds one inner factory
 * per name. Each inner factory loads and instantiates its class through the thread's context class
 * loader, applies optional settings keyed by the filter's simple class name, and then initializes
 * itself before it is added to the list.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.j_spaces.core.filters.FilterProvider;
import com.j_spaces.core.filters.ISpaceFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.openspaces.core.space.filter.FilterProviderFactory;
import org.openspaces.core.space.filter.SpaceFilterProviderFactory;

public class PropertiesToFilterProviderFactory
        implements Iterable<FilterProviderFactory> {

    /**
     * Holds the factories in the order their class names appear in the property; it stays empty
     * when "filterProviders" is absent.
     */
    private final List<FilterProviderFactory> filterProviderFactoryList;

    public PropertiesToFilterProviderFactory(Properties properties) throws Exception {
        this.filterProviderFactoryList = new ArrayList<FilterProviderFactory>();
        if (properties.containsKey("filterProviders")) {
            String filterProviders = properties.getProperty("filterProviders");
            // The separator is exactly a comma and one space, so "a.F1, b.F2" gives two names,
            // while "a.F1,b.F2" gives one name that does not load as a class.
            String[] splitFilterProviders = filterProviders.split(", ");
            for (String filter : splitFilterProviders) {
                this.filterProviderFactoryList.add(
                        new PropertyToFilterProviderFactory(filter, properties));
            }
        }
    }

    @Override
    public Iterator<FilterProviderFactory> iterator() {
        return this.filterProviderFactoryList.iterator();
    }

    public class PropertyToFilterProviderFactory extends SpaceFilterProviderFactory {

        public PropertyToFilterProviderFactory(String filter,
                                               Properties properties)
                throws Exception {

            // Throws if the class is missing, is not an ISpaceFilter, or cannot be created with a
            // no-arg constructor; the exception leaves the outer constructor, so no object is
            // built.
            Class<? extends ISpaceFilter> spaceFilter = Thread.currentThread().getContextClassLoader().loadClass(filter).asSubclass(ISpaceFilter.class);
            ISpaceFilter newInstance = spaceFilter.newInstance();
            setFilter(newInstance);

            // Settings are found by the loaded class's simple name, so com.x.AuditFilter reads
            // keys such as AuditFilter.priority, and two filters with the same simple name share
            // settings.
            String propertyKeyPrefix = newInstance.getClass().getSimpleName();

            String property = null;

            property = properties.getProperty(propertyKeyPrefix + ".activeWhenBackup");
            if (property != null) {
                setActiveWhenBackup(Boolean.valueOf(property));
            }

            property = properties.getProperty(propertyKeyPrefix + ".shutdownSpaceOnInitFailure");
            if (property != null) {
                setShutdownSpaceOnInitFailure(Boolean.valueOf(property));
            }

            property = properties.getProperty(propertyKeyPrefix + ".codeNames");
            if (property != null) {
                String[] codeNames = property.split(", ");
                setOperationCodesNames(codeNames);
            }

            property = properties.getProperty(propertyKeyPrefix + ".priority");
            if (property != null) {
                setPriority(Integer.valueOf(property));
            }

            property = properties.getProperty(propertyKeyPrefix + ".security");
            if (property != null) {
                setSecurityFilter(Boolean.valueOf(property));
            }

            // Runs after every optional setter above, so initialization sees all applied settings;
            // an absent key leaves the superclass default.
            super.afterPropertiesSet();
        }

        @Override
        public FilterProvider getFilterProvider() {
            return super.getFilterProvider();
        }

    }

}
