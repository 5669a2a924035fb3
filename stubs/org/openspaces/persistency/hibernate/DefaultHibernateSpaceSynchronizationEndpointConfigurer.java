/* Stand-in for the space (data grid) host (not served): configures a synchronization endpoint that writes through Hibernate sessions. */
package org.openspaces.persistency.hibernate;

import com.mileren.sync.SpaceSynchronizationEndpoint;

import org.hibernate.SessionFactory;

/**
 * Builds a {@link DefaultHibernateSpaceSynchronizationEndpoint} over the given session factory.
 */
public class DefaultHibernateSpaceSynchronizationEndpointConfigurer
{
    private SessionFactory sessionFactory;

    public DefaultHibernateSpaceSynchronizationEndpointConfigurer sessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
        return this;
    }

    public SpaceSynchronizationEndpoint create()
    {
        return new DefaultHibernateSpaceSynchronizationEndpoint(sessionFactory);
    }
}
