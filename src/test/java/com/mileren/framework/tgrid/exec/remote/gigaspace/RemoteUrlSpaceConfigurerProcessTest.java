/*
 * Loads spaces whose external data source is Hibernate over an in-memory HSQLDB database, and
 * checks that each space counts the two PERSON rows written directly through JDBC. The first space
 * names StatelessHibernateExternalDataSource explicitly and uses it read-only. The second leaves
 * the data-source-class key out. The database, the shutdown-hook property and both spaces are set
 * up and torn down inside this one test.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import static org.junit.Assert.assertEquals;

import com.j_spaces.core.IJSpace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

public class RemoteUrlSpaceConfigurerProcessTest
{
    private static final String SHUTDOWN_HOOK_DISABLED = "com.mileren.framework.shutdownhook.disabled";

    @Test
    public void testHibernateDataSourceLoadsThePersistentSpace() throws Exception
    {
        // the database the init properties file leads to
        Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:statelessDataSource", "sa", "");
        Statement statement = connection.createStatement();
        // The previous value of the shutdown-hook property is kept so that the finally block can
        // restore or clear it.
        String hookDisabled = System.setProperty(SHUTDOWN_HOOK_DISABLED, "true");
        try
        {
            // The table is filled through this connection before any space is loaded, so the rows
            // are there when the data source reads them.
            statement.execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            // Two rows, so each space's count(null, null) below is expected to be 2.
            statement.execute("INSERT INTO PERSON VALUES (1, 'ann'), (2, 'bob')");

            Properties properties = new Properties();
            properties.setProperty("space-config.external-data-source.data-source-class",
                    "org.openspaces.persistency.hibernate.StatelessHibernateExternalDataSource");
            properties.setProperty("space-config.external-data-source.init-properties-file",
                    "com/mileren/framework/tgrid/exec/remote/gigaspace/stateless-init.properties");
            properties.setProperty("space-config.persistent.enabled", "true");
            properties.setProperty("space-config.external-data-source.usage", "read-only");
            IJSpace space = new RemoteUrlSpaceConfigurerProcess().getSpace("/./statelessPersistentSpace", properties)
                    .getSpaceProxy();
            try
            {
                assertEquals(2, space.count(null, null));
            }
            finally
            {
                // Each space is shut down right after its count, before the next space is loaded.
                space.getDirectProxy().shutdown();
            }

            // no data-source-class: the default Hibernate data source
            properties = new Properties();
            // Only space-data-source-class is set here, not data-source-class, and the count must
            // still reach 2.
            properties.setProperty("space-config.external-data-source.space-data-source-class", "MyDataSource");
            properties.setProperty("space-config.external-data-source.init-properties-file",
                    "com/mileren/framework/tgrid/exec/remote/gigaspace/stateless-init.properties");
            properties.setProperty("space-config.persistent.enabled", "true");
            space = new RemoteUrlSpaceConfigurerProcess().getSpace("/./defaultPersistentSpace", properties).getSpaceProxy();
            try
            {
                assertEquals(2, space.count(null, null));
            }
            finally
            {
                space.getDirectProxy().shutdown();
            }
        }
        finally
        {
            if (hookDisabled == null)
                System.clearProperty(SHUTDOWN_HOOK_DISABLED);
            else
                System.setProperty(SHUTDOWN_HOOK_DISABLED, hookDisabled);
            // SHUTDOWN closes the in-memory database so its table does not outlive this test; it
            // runs after the property has been restored.
            statement.execute("SHUTDOWN");
            connection.close();
        }
    }
}
