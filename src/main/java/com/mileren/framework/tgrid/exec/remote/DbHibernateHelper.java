/*
 * Wraps a Hibernate session factory built from an annotation-based config file and pointed at an
 * HSQL server on a chosen port. It answers row counts and existence checks for mapped entities.
 * The constructor builds the configuration and factory once. Each public query method opens a
 * per-thread session, works in it, and closes it in a finally block, so no session outlives a
 * call. Entity identifiers are read from the factory's class metadata, so every object passed in
 * must be of a mapped class.
 */
package com.mileren.framework.tgrid.exec.remote;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.metadata.ClassMetadata;

public class DbHibernateHelper {
    
    /**
     * Port substituted into the connection URL during init, which is why the constructor assigns
     * it before calling init.
     */
    private String port;
    	
	private SessionFactory sessionFactory;
	/**
	 * Holds at most one open session per thread; closeSession clears the slot so the next call
	 * opens a fresh one.
	 */
	private ThreadLocal<Session> threadedSession = new ThreadLocal<Session>();
	
	/**
	 * Kept after the factory is built because count reads table names from its class mappings.
	 */
	private AnnotationConfiguration config = null;
	
	
	public DbHibernateHelper(String port, URL hibernateConfUrl)  {  
        this.port = port;
		init(hibernateConfUrl);	    
	}
		  
	/**
	 * Any failure here, including a null URL, is rethrown as ExceptionInInitializerError, so the
	 * constructor fails with an Error rather than an Exception.
	 */
	private void init( URL url) {
		try {
		    //configuration based on annotation
	        if (url == null)
	            throw new RuntimeException("hibernate.cfg.xml not found. Path given:");
	        
			config = new AnnotationConfiguration();
			config.configure(url);
			
			String connectionUrl = (String) config.getProperty("hibernate.connection.url");
			connectionUrl = connectionUrl.replaceFirst("jdbc:hsqldb:hsql://localhost:9003", "jdbc:hsqldb:hsql://localhost:" + this.port);
			config.setProperty("hibernate.connection.url", connectionUrl);
			
		    sessionFactory = config.buildSessionFactory();
		}
		catch (Throwable ex) {
			System.err.println("Initial SessionFactory creation failed." + ex);
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Reuses the session already bound to this thread, or opens one and binds it, and returns it,
	 * so callers on different threads each query their own session.
	 */
	private Session openSession() throws Exception {
		Session s = threadedSession.get();
        if (s == null) {
			s = sessionFactory.openSession();
			threadedSession.set(s);
		}
		return s;
	}
	
	/**
	 * Closes and unbinds the thread's session; does nothing harmful when none is bound.
	 */
	private void closeSession() throws Exception {
        Session s = threadedSession.get();
        if (s != null)
        	s.close();
        threadedSession.set(null);
	}	
	
	@SuppressWarnings("unchecked")
	public int count(Class<?> clazz) throws Exception {  //null means...everything.
	    int count = 0;
	    Query q;
	    Session session = openSession();
	    try {
	        // With no class, counts are summed across the table of every class mapping, e.g.
	        // tables with 3 and 4 rows give 7. Counts use native SQL on the table name, not HQL.
	        if (clazz == null) {  //null means...everything.
	            Iterator<RootClass> iter = (Iterator) config.getClassMappings();
	            while (iter.hasNext()) {
	                RootClass rootclass = iter.next();
	                String tableName = rootclass.getTable().getName();
	                q = session.createSQLQuery("select count(*) from " + tableName);
	                count += getCountAsInteger(q); 
	            }
	        }
	        else {
	            // An unmapped class is rejected here rather than failing later in SQL.
	            PersistentClass pc = config.getClassMapping(clazz.getName());
	            if (pc == null)
	                throw new IllegalArgumentException("unknown mapping for class: "+ clazz.getName());
	            String tableName = pc.getTable().getName();
	            q = session.createSQLQuery("select count(*) from " + tableName);
	            count =  getCountAsInteger(q);
	        }
	    }
        finally {
            closeSession();           
        }
        return count;
	}
	
	/**
	 * A native count(*) can come back as BigInteger or Long depending on the driver; any other
	 * type fails the cast. Values above Integer.MAX_VALUE are truncated by intValue.
	 */
	private int getCountAsInteger(Query q) {
        Object countobj = q.list().get(0);
        int count = (countobj instanceof BigInteger) ? ((BigInteger)countobj).intValue() : ((Long)countobj).intValue();
        return count;
	}

    /**
     * Looks up the row with the same class and identifier as obj and returns null when it is
     * absent. The session is closed before returning, so the result is detached.
     */
    public  Object getObject(Object obj) throws Exception{
    		Object ret = null;
    		Session session = openSession();
            try {
                ret = session.get(obj.getClass(), getId(obj));               
            }
            finally {
                closeSession();            
            }
	        return ret;
	}
	
    // return found objects in db
    public  Object[] retFoundObj(Object[] objectsArr) throws Exception{
        Session session = openSession();
        ArrayList<Object> retList= null;
        try {
        	
        	// The entity class comes from the first element, so the array must be non-empty with a
        	// non-null first entry, and later entries are looked up as that class. Null entries
        	// are skipped.
        	Class<?> clazz =  objectsArr[0].getClass();
        	retList = new ArrayList<Object>();

            for (int i = 0; i < objectsArr.length; i++)
            {
                if (objectsArr[i] != null)
                {
                    Object tmp = session.get(clazz, getId(objectsArr[i]));  
                    if (tmp != null)
                        retList.add(tmp); 
                }
            }
        }
        finally {
            closeSession();            
        }
        // Returns null, not an empty array, when nothing matched.
        if (retList.isEmpty())
        	return null;
	    return retList.toArray();
    }

    // return objects that are not in db
    public  Object[] retNotFoundObj(Object[] objectsArr) throws Exception{
        Session session = openSession();
        ArrayList<Object> retList= null;
        try {
        	
        	Class<?> clazz =  objectsArr[0].getClass();
        	retList = new ArrayList<Object>();

            for (int i = 0; i < objectsArr.length; i++)
            {
                if (objectsArr[i] != null)
                {
                    // Unlike retFoundObj, this collects the caller's own objects, not loaded
                    // copies.
                    Object tmp = session.get(clazz, getId(objectsArr[i]));
                    if (tmp == null)
                        retList.add(objectsArr[i]); 
                }
            }
        }
        finally {
            closeSession();            
        }
        // Null again rather than an empty array when every object exists.
        if (retList.isEmpty())
        	return null;
	    return retList.toArray();
    }
    
    private  Serializable getId(Object obj)
    {
        // Metadata is looked up by entity name; an unmapped class yields no metadata and the next
        // call fails.
        ClassMetadata classMetaData = sessionFactory.getClassMetadata(obj.getClass().getName()); 
        return classMetaData.getIdentifier(obj, org.hibernate.EntityMode.POJO);
    }
    
    /**
     * Parses a config file from a file-system path without building a session factory; a missing
     * file raises a checked Exception naming the path.
     */
    public static AnnotationConfiguration getHibernateProps(String path) throws Exception{
    	
    	 File conf = new File(path);
         if (!conf.exists())
             throw new Exception("hibernate.cfg.xml not found. Path given:"+path);
         
    	AnnotationConfiguration config = new AnnotationConfiguration();
        config.configure(conf);
        
        conf = null;
        
    	return config;
    	
    }
    
}
