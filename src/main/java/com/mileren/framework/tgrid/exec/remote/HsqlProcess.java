/*
 * Starts an HSQL database server in a separate JVM on a given port and talks to it over JDBC. load
 * forks the server through the executor and records that it is running. kill sends SHUTDOWN over a
 * fresh connection and then stops the child process. The JDBC connection and statement are static,
 * so every instance shares them and the last openConnection wins. select and deleteFromTable open
 * and close a connection around each call, while selectRow relies on one the caller has already
 * opened.
 */
package com.mileren.framework.tgrid.exec.remote;

import com.mileren.tgrid.client.executor.AsyncCommandResult;
import com.mileren.tgrid.client.executor.ClassPath;
import com.mileren.tgrid.client.executor.Executor;
import com.mileren.tgrid.client.executor.JavaCommand;
import com.mileren.tgrid.exception.ForkProcessException;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

public class HsqlProcess {
    /**
     * Handle to the forked server; set by load and used by kill to stop it.
     */
    private AsyncCommandResult procResult = null;
    
    public static final String PORT = "port"; 
    
    private String dbName=null;
    
    private String port=null;

    /**
     * Path given to the server's -database argument; built by init.
     */
    private String dbPathName=null;
    
    private Logger logger=null; 
    
    /**
     * Guards kill so that a server that never loaded, or was already killed, is not shut down
     * again.
     */
    private boolean isLoaded=false;
    
    private static Connection conn = null;
    private static Statement st = null;

    public HsqlProcess() {
    }
    
    public HsqlProcess(String dbDir, String dbName, String port) throws Exception {
        init(dbDir, dbName, port);
        load();
    }
    
    public HsqlProcess(String dbDir, String dbName, String port, String hibernateCfgXml, Logger logger) throws Exception {
        init(dbDir, dbName, port);
        this.logger=logger;
        load();
    }
    
    private void init(String dbDir, String dbName, String port){
        this.dbName = dbName;
        this.port = port;
        
        // With a directory, e.g. "data" and name "test", the path is "data/test"; an empty or null
        // directory uses the name alone.
        if (dbDir != null && !dbDir.equals(""))
            this.dbPathName = dbDir + '/' + this.dbName;
        else
            this.dbPathName = this.dbName;
    
    }
    
    public void load() throws Exception{
        if (dbName == null || port == null)
            throw new Exception("DB name or port is not set");
       
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         // The child runs with this JVM's classpath, so the HSQL server class must be on it.
         ClassPath cp = new ClassPath(System.getProperty("java.class.path"));
         JavaCommand javaCmd = new JavaCommand("org.hsqldb.server.Server", cp, new String[0]);
         javaCmd.addMainArgs(new String[]{"-database", this.dbPathName, "-port", this.port});
         javaCmd.setOutputStreamRedirection(outputStream);
         // The server starts asynchronously, so the buffer read below holds only what the child
         // has printed by this point.
         this.procResult = Executor.executeAsync(javaCmd, null);
         procResult.redirectOutputStream(System.out);
         
         String output = outputStream.toString();
         System.out.println(outputStream);
         String exceptionString = output;
         // When the captured output mentions the fork exception class, only the text from that
         // point on is kept for the error message.
         int exceptionPos = output.indexOf(ForkProcessException.class.getName());
         if (exceptionPos > -1)
             exceptionString = output.substring(exceptionPos,output.length());
         
         // A process that has already finished right after starting is treated as a failed load.
         if (procResult.isFinished())
         {
             throw new IllegalStateException("HSQL Process failed to load.\n" + exceptionString);               
         }
         isLoaded=true;
    }
    
    public void kill() throws Exception
    {
        if (isLoaded)
        {
            // Opens its own connection for the SHUTDOWN statement, replacing any shared one.
            openConnection();
            st.execute("SHUTDOWN");
            closeConnection();
            procResult.stop(false);  
            isLoaded=false;
            System.out.println("Killed db");
        }
    }
    

    public Connection getConnection(){
        return conn;
    }
    
    public void openConnection() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        System.out.println("Driver Loaded.");
        // Connects as "sa" with an empty password to the server on this instance's port.
        conn = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + this.port, "sa", "");
        System.out.println("Got Connection.");
        st = conn.createStatement();
    }
    
    public void closeConnection() throws Exception {
        conn.close();
        System.out.println("Connection closed.");
    }
    
    /**
     * Precondition: openConnection has been called. Reads only the first row, columns 1 to
     * columnMax, and returns an empty array when there are no rows.
     */
    public String[] selectRow(int columnMax, String query) throws Exception  {
        ArrayList<String> data = new ArrayList<String>();
        ResultSet rs = st.executeQuery(query);
        
        while (rs.next()) {
            for (int i=1; i<= columnMax; i++) {
                data.add(rs.getString(i));
            }
            rs.close();
            break;
        }

        if (data.size() == 0)
            return new String[]{};
        
        return data.toArray(new String[data.size()]);
    }

    /**
     * Returns null instead of an empty vector when no rows match; each row holds columnMax string
     * values.
     */
    public Vector<String[]> select(int columnMax, String query) throws Exception {
        
        Vector<String[]> data = new Vector<String[]>();
        openConnection();
        try {
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                String[] rowdata = new String[columnMax];
                for (int i=1; i<= columnMax; i++) {
                    rowdata[i-1] = rs.getString(i);
                }
                data.add(rowdata);
            }
        }
        finally {
            closeConnection();
        }
       if (data.size() == 0)
           return null;
       
       return data;
    }    
    
    public void deleteFromTable(String tableName) throws Exception
    {
        openConnection();
        // The table name is concatenated into the statement as given.
        String sql = "DELETE FROM " + tableName;
        try
        {
            System.out.println("Deleting table: " + tableName);
            st.execute(sql);
        }
        finally{
            closeConnection();
        }            
    }

    public String getDbName() {
        return dbName;
    }

    public String getPort() {
        return port;
    }

}
