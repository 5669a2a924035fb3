/*
 * Checks HsqlProcess against a server it runs on a free port. The test creates and fills a table
 * over the process's connection, reads with selectRow, and after closing that connection reads all
 * rows with select. It then empties the table with deleteFromTable. Once kill has run, a fresh
 * JDBC connection to the same port must fail.
 */
package com.mileren.framework.tgrid.exec.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HsqlProcessTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testForkedServerAnswersQueriesUntilKilled() throws Exception
    {
        String port = freePort();
        HsqlProcess hsql = new HsqlProcess(folder.getRoot().getPath(), "testdb", port);
        try
        {
            hsql.openConnection();
            hsql.getConnection().createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            hsql.getConnection().createStatement().execute("INSERT INTO PERSON VALUES (1, 'ann'), (2, 'bob')");
            // selectRow gives the first row of the ordered result as strings, so ID 1 comes back
            // as the text 1.
            assertArrayEquals(new String[] {"1", "ann"}, hsql.selectRow(2, "SELECT ID, NAME FROM PERSON ORDER BY ID"));
            // A query matching nothing gives an empty array, not null.
            assertArrayEquals(new String[0], hsql.selectRow(2, "SELECT ID, NAME FROM PERSON WHERE ID = 3"));
            hsql.closeConnection();

            Vector<String[]> rows = hsql.select(2, "SELECT ID, NAME FROM PERSON ORDER BY ID");
            assertEquals(2, rows.size());
            assertArrayEquals(new String[] {"2", "bob"}, rows.get(1));

            hsql.deleteFromTable("PERSON");
            // With the table emptied, select returns null rather than an empty Vector.
            assertNull(hsql.select(2, "SELECT ID, NAME FROM PERSON"));
        }
        finally
        {
            hsql.kill();
        }

        try
        {
            // Any successful connection means the server outlived kill; the expected SQLException
            // is the passing case.
            DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port, "sa", "").close();
            fail("the HSQL server still answers after kill");
        }
        catch (SQLException expected)
        {
        }
    }

    static String freePort() throws IOException
    {
        // Port 0 lets the system choose an unused port; the socket is opened only to learn its
        // number.
        ServerSocket socket = new ServerSocket(0);
        try
        {
            return String.valueOf(socket.getLocalPort());
        }
        finally
        {
            // Closing the socket releases the port so the HSQL server can bind to it.
            socket.close();
        }
    }
}
