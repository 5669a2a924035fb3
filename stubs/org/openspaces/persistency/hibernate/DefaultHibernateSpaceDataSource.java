/* Stand-in for the space (data grid) host (not served): a space data source reading through Hibernate sessions. */
package org.openspaces.persistency.hibernate;

import com.mileren.datasource.SpaceDataSource;

import java.util.ArrayList;
import java.util.List;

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
        Session session = sessionFactory.openSession();
        try
        {
            for (Object entityName : sessionFactory.getAllClassMetadata().keySet())
            {
                objects.addAll(session.createCriteria((String) entityName).list());
            }
        }
        finally
        {
            session.close();
        }
        return objects;
    }
}
