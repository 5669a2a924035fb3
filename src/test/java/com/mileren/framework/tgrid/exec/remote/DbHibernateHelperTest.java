/*
 * Checks DbHibernateHelper against an HSQL server started by HsqlProcess on a free port. The
 * PERSON table and its two rows are made through HsqlProcess's own connection, which is closed
 * before the helper connects with the hibernate.cfg.xml found beside Person. The test covers
 * counting, lookup by id, splitting an array into found and not-found entries, and the error for
 * an unmapped class. The configuration is then copied with a post-load listener added. On each
 * entity load, that listener makes another thread call count on a second helper and waits for it.
 * The server is killed in the finally block whatever the outcome.
 */
package com.mileren.framework.tgrid.exec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbHibernateHelperTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testCountsAndLooksUpMappedEntitiesOnTheGivenPort() throws Exception
    {
        // Shared with HsqlProcessTest so both start the server on a port the system had just left
        // unused.
        String port = HsqlProcessTest.freePort();
        HsqlProcess hsql = new HsqlProcess(folder.getRoot().getPath(), "testdb", port);
        try
        {
            hsql.openConnection();
            hsql.getConnection().createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            hsql.getConnection().createStatement().execute("INSERT INTO PERSON VALUES (1, 'ann'), (2, 'bob')");
            hsql.closeConnection();

            // the configuration names port 9003; the helper must reach the server on its real port
            DbHibernateHelper helper = new DbHibernateHelper(port, Person.class.getResource("hibernate.cfg.xml"));
            assertEquals(2, helper.count(Person.class));
            // A null class is expected to count the same two rows as Person.
            assertEquals(2, helper.count(null));

            // Lookup goes by the id of the given Person; its null name does not matter.
            assertEquals("ann", ((Person) helper.getObject(new Person(1, null))).getName());
            assertNull(helper.getObject(new Person(9, null)));

            Person missing = new Person(3, "cy");
            // Ids 1 and 2 exist, id 3 does not, and one element is null.
            Object[] objects = {new Person(1, null), missing, null, new Person(2, null)};
            Object[] found = helper.retFoundObj(objects);
            // Two found entries, with found[1] being bob, show that order is kept and that the
            // null element is in neither result.
            assertEquals(2, found.length);
            assertEquals("bob", ((Person) found[1]).getName());
            Object[] notFound = helper.retNotFoundObj(objects);
            assertEquals(1, notFound.length);
            // The not-found entry is the very instance passed in, checked with == rather than
            // equals.
            assertTrue(notFound[0] == missing);
            // When every object is found, the result is null rather than an empty array.
            assertNull(helper.retNotFoundObj(new Object[] {new Person(1, null)}));

            try
            {
                helper.count(String.class);
                fail("count of an unmapped class");
            }
            catch (IllegalArgumentException expected)
            {
                assertEquals("unknown mapping for class: java.lang.String", expected.getMessage());
            }

            // each person loaded has another thread count through the same helper meanwhile
            String text = new String(Files.readAllBytes(Paths.get(Person.class.getResource("hibernate.cfg.xml").toURI())));
            File withListener = folder.newFile("listener.cfg.xml");
            // The listener element goes in just before the closing session-factory tag, the only
            // change from the original configuration.
            Files.write(withListener.toPath(), text.replace("</session-factory>", "<listener type=\"post-load\" class=\""
                    + CountingListener.class.getName() + "\"/></session-factory>").getBytes());
            // Set before any load, because the listener reads the helper from a static field.
            CountingListener.helper = new DbHibernateHelper(port, withListener.toURI().toURL());
            // onPostLoad joins its thread, so this call returns only after a count has finished
            // for each of the two loads.
            assertEquals(2, CountingListener.helper.retFoundObj(new Object[] {new Person(1, null), new Person(2, null)}).length);
            // A null failure means every count made from the listener's threads completed without
            // throwing.
            assertNull(CountingListener.failure);
        }
        finally
        {
            hsql.kill();
        }
    }

    /**
     * Has another thread count through the helper while an entity is loaded.
     */
    public static class CountingListener implements PostLoadEventListener
    {
        /**
         * Hibernate builds the listener from its class name in the configuration, so state reaches
         * it through static fields.
         */
        static DbHibernateHelper helper;
        /**
         * Holds the last exception thrown on a listener thread; exceptions there would not reach
         * the test otherwise.
         */
        static Exception failure;

        public void onPostLoad(PostLoadEvent event)
        {
            Thread other = new Thread()
            {
                public void run()
                {
                    try
                    {
                        helper.count(Person.class);
                    }
                    catch (Exception e)
                    {
                        failure = e;
                    }
                }
            };
            other.start();
            try
            {
                // Waiting here keeps the load from finishing until the other thread's count
                // returns.
                other.join();
            }
            catch (InterruptedException e)
            {
                // onPostLoad declares no checked exceptions, so an interruption is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
