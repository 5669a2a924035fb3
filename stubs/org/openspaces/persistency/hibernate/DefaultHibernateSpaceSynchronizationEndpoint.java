/* Stand-in for the space (data grid) host (not served): a synchronization endpoint writing through Hibernate sessions. */
package org.openspaces.persistency.hibernate;

import com.mileren.sync.SpaceSynchronizationEndpoint;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Writes a batch of space changes in one Hibernate transaction: written objects are merged
 * (inserted or updated), removed ones deleted. A failure rolls the whole batch back.
 */
public class DefaultHibernateSpaceSynchronizationEndpoint extends SpaceSynchronizationEndpoint
{
    private final SessionFactory sessionFactory;

    public DefaultHibernateSpaceSynchronizationEndpoint(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void synchronize(List<Object> written, List<Object> removed)
    {
        Session session = sessionFactory.openSession();
        Transaction transaction = session.beginTransaction();
        try
        {
            for (Object object : written)
            {
                session.merge(object);
            }
            for (Object object : removed)
            {
                session.delete(session.merge(object));
            }
            transaction.commit();
        }
        catch (RuntimeException e)
        {
            transaction.rollback();
            throw e;
        }
        finally
        {
            session.close();
        }
    }
}
