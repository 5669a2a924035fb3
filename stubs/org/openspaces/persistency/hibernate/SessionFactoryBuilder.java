/* Stand-in for the space (data grid) host (not served): builds a Hibernate session factory from a config file. */
package org.openspaces.persistency.hibernate;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;

/**
 * Builds Hibernate session factories for space data sources.
 */
public class SessionFactoryBuilder
{
    /**
     * Builds a session factory from a Hibernate config file (e.g. "hibernate.cfg.xml") looked up
     * on the class path; mapped classes may be annotated.
     */
    public static SessionFactory getFactory(String hibernateConfigFile)
    {
        return new AnnotationConfiguration().configure(hibernateConfigFile).buildSessionFactory();
    }
}
