/* Stand-in for the space (data grid) host (not served): configures a space data source that reads through Hibernate sessions. */
package org.openspaces.persistency.hibernate;

import com.mileren.datasource.SpaceDataSource;

import org.hibernate.SessionFactory;

/**
 * Builds a {@link DefaultHibernateSpaceDataSource} over the given session factory.
 */
public class DefaultHibernateSpaceDataSourceConfigurer
{
    private SessionFactory sessionFactory;

    public DefaultHibernateSpaceDataSourceConfigurer sessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
        return this;
    }

    public SpaceDataSource create()
    {
        return new DefaultHibernateSpaceDataSource(sessionFactory);
    }
}
