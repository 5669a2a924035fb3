/* Stand-in for the space (data grid) host (not served): a space data source reading through Hibernate stateless sessions. */
package org.openspaces.persistency.hibernate;

import com.mileren.datasource.SpaceDataSource;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

/**
 * Loads every mapped entity through a Hibernate {@link StatelessSession}, which keeps no
 * first-level cache of what it reads.
 */
public class StatelessHibernateSpaceDataSource extends SpaceDataSource
{
    private final SessionFactory sessionFactory;

    public StatelessHibernateSpaceDataSource(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public List<Object> initialDataLoad()
    {
        List<Object> objects = new ArrayList<Object>();
        StatelessSession session = sessionFactory.openStatelessSession();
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
