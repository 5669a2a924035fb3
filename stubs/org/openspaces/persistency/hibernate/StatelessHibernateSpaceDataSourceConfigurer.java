/* Stand-in for the space (data grid) host (not served): configures a space data source that reads through Hibernate stateless sessions. */
package org.openspaces.persistency.hibernate;

import com.mileren.datasource.SpaceDataSource;

import org.hibernate.SessionFactory;

/**
 * Builds a {@link StatelessHibernateSpaceDataSource} over the given session factory.
 */
public class StatelessHibernateSpaceDataSourceConfigurer
{
    private SessionFactory sessionFactory;

    public StatelessHibernateSpaceDataSourceConfigurer sessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
        return this;
    }

    public SpaceDataSource create()
    {
        return new StatelessHibernateSpaceDataSource(sessionFactory);
    }
}
