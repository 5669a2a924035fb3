/* Stand-in for the space (data grid) host (not served): a space data source reading through Hibernate sessions. */
package org.openspaces.persistency.hibernate;

import com.mileren.datasource.SpaceDataSource;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Loads every mapped entity through a Hibernate {@link Session}.
 */
public class DefaultHibernateSpaceDataSource extends SpaceDataSource
{
    private final SessionFactory sessionFactory;

    public DefaultHibernateSpaceDataSource(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public List<Object> initialDataLoad()
    {
        List<Object> objects = new ArrayList<Object>();
        Object session = openSession(sessionFactory);
        try
        {
            for (Object entityName : sessionFactory.getAllClassMetadata().keySet())
            {
                objects.addAll(createCriteria(session, (String) entityName).list());
            }
        }
        finally
        {
            closeSession(session);
        }
        return objects;
    }

    /**
     * The session the entities are read through: a {@link Session} here.
     */
    protected Object openSession(SessionFactory sessionFactory)
    {
        return sessionFactory.openSession();
    }

    protected Criteria createCriteria(Object session, String entityName)
    {
        return ((Session) session).createCriteria(entityName);
    }

    protected void closeSession(Object session)
    {
        ((Session) session).close();
    }
}
