/* Stand-in for the space (data grid) host (not served): a space data source reading through Hibernate stateless sessions. */
package org.openspaces.persistency.hibernate;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

/**
 * Loads every mapped entity through a Hibernate {@link StatelessSession}, which keeps no
 * first-level cache of what it reads.
 */
public class StatelessHibernateSpaceDataSource extends DefaultHibernateSpaceDataSource
{
    public StatelessHibernateSpaceDataSource(SessionFactory sessionFactory)
    {
        super(sessionFactory);
    }

    @Override
    protected Object openSession(SessionFactory sessionFactory)
    {
        return sessionFactory.openStatelessSession();
    }

    @Override
    protected Criteria createCriteria(Object session, String entityName)
    {
        return ((StatelessSession) session).createCriteria(entityName);
    }

    @Override
    protected void closeSession(Object session)
    {
        ((StatelessSession) session).close();
    }
}
