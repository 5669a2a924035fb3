/*
 * Manages a mirror-service space that backs a test cluster, started either as a forked process or
 * inside this JVM. Both constructors build the space properties and add the cluster name,
 * partition count and backup count taken from the cluster space URL. They then create the
 * configurers, optionally overriding the Hibernate connection URL from the client system
 * properties. load and loadEmbedded return the cached proxy once alive is set, and kill shuts the
 * space down the same way it was started and clears alive. getHibernateUrl follows the schema
 * properties to an init properties file and from there to the Hibernate config resource.
 */
package com.mileren.framework.tgrid.exec.remote;

import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurer;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurerProcess;
import com.mileren.framework.tgrid.exec.remote.gigaspace.RemoteUrlSpaceConfigurerService;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceURL;
import com.j_spaces.core.client.SpaceURLParser;
import com.j_spaces.core.client.SpaceURLValidator;
import com.j_spaces.kernel.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MirrorServiceProcess{
    
    /**
     * Space URL used by both the fork path and the embedded path.
     */
    private final String MIRROR_SERVICE_STRING="/./mirror-service?schema=mirror";

    private final String mirrorServiceUrl;
    private final Properties properties;


    private RemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer;
    private RemoteUrlSpaceConfigurerService remoteUrlSpaceConfigurerService;
    
    /**
     * Set by either load method and cleared by kill; makes repeated loads return the same proxy.
     */
    private boolean alive;
    private final TestUnitConfiguration  config;
    
    

    private volatile IJSpace mirrorSpace;
    /**
     * Chooses the kill path: a direct shutdown for the in-process space, a named container kill
     * otherwise.
     */
    private volatile boolean embedded;
    
    

    public MirrorServiceProcess(TestUnitConfiguration config, String propertyFile, String spaceUrl) {

        this.mirrorServiceUrl = MIRROR_SERVICE_STRING;
        this.config = config;
        properties = new Properties();

        // Resolved on the classpath with ".properties" appended, e.g. "mirror" loads
        // mirror.properties; a missing resource or a read error ends in RuntimeException.
        InputStream is = MirrorServiceProcess.class.getClassLoader().getResourceAsStream(propertyFile + ".properties");

        if (is != null) {
            try {
                properties.load(is);
            } catch (IOException e) {
                throw new RuntimeException("failed to read " + propertyFile + " file - " + e, e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to read from it
                }
            }
        } else
            throw new RuntimeException("failed to find " + propertyFile + " file");
        addClusterName(properties, spaceUrl);
        init();
    }

    public MirrorServiceProcess(TestUnitConfiguration config, Properties properties, String spaceUrl) {

        this.mirrorServiceUrl = MIRROR_SERVICE_STRING;
        this.config = config;
    	// The caller's object is kept, not copied, so the cluster entries and the isMirror flag
    	// added later show up in it.
    	this.properties = properties;
        addClusterName(this.properties, spaceUrl);
        init();
    }

    private void init() {
    	
        
        remoteUrlSpaceConfigurer = new RemoteUrlSpaceConfigurer(config);
        remoteUrlSpaceConfigurerService = new RemoteUrlSpaceConfigurerService();
        
        String hibernateConnectionUrl = getSystemProp("mirror.hibernate.connection.url");
        // The override is only set when the client system properties carry a value for the mirror
        // connection URL.
        if (hibernateConnectionUrl != null)
            remoteUrlSpaceConfigurer.setProp("hibernate.connection.url", hibernateConnectionUrl);

    }
    
    private  List<String> convertStringsToStringList(String items, String separator){
	        
	        List<String> list = new ArrayList<String>();
	        
	        // Null or one-character input gives null; otherwise the text is split on the
	        // separator, which String.split treats as a regex.
	        if (items == null || items.length()==1)
	            return null;
	        
	        String[] listItems = items.split(separator);
	        for (String item: listItems) {
	            list.add(item);
	        }
	        return list;
	    }
	    
	 private String getSystemProp(String key) { 
	       // Client system properties are read as a space-separated list of entries.
	       List<String> clientSystemProps = convertStringsToStringList(config.getClientSystemProp(), " ");
	        if (clientSystemProps == null)
	            return null;
	        for (String prop: clientSystemProps) {
	            // Matches any entry containing the key, and returns the text after the first '=',
	            // or null when the entry has no value.
	            if (prop.contains("mirror.hibernate.connection.url")) {
	            		// The limit of 2 keeps later '=' signs in the value:
	            		// "mirror.hibernate.connection.url=a=b" gives "a=b".
	            		String[] s = prop.split("=", 2);
	            		return s.length > 1 ? s [1] : null;
	            }
	        }
	        return null;
	 }
	 
	 private void addClusterName(Properties properties, String spaceUrl){
		 
		

	        try {
	       	
	        	// "&id=mirror" is appended, so spaceUrl must already contain a query part for the
	        	// result to parse as intended.
	        	SpaceURL clusterUrl = SpaceURLParser.parseURL(spaceUrl +"&id=mirror");
	        	
	            properties.put("space-config.mirror-service.cluster.name",clusterUrl.getSpaceName());
	            
	            
	            // Partition and backup counts are added only for clustered URLs; a URL without a
	            // cluster schema gets just the cluster name.
	            if (clusterUrl.getClusterSchema() != null){
	            	
	            	String totalMembers = clusterUrl.getProperty("total_members");
	            	String[] clusterTotalMembers = SpaceURLValidator.getClusterMembers(totalMembers);
	            	String partitions = clusterTotalMembers[0];
	            	String backups;
	            	// When the member spec yields one count, backups default to "0".
	            	if (clusterTotalMembers.length > 1)
	            		backups = clusterTotalMembers[1];
	            	else
	            		backups = "0";
	            	
	            	properties.put("space-config.mirror-service.cluster.partitions",
	            		             String.valueOf(partitions));
	            	
	            	properties.put("space-config.mirror-service.cluster.backups-per-partition",
	                                String.valueOf(backups));
	            	
	            }      
	            
	        } catch (MalformedURLException e){ 
		           throw new IllegalArgumentException("Failed to parse url [" + spaceUrl + "]" , e);
	        }
	 }

    /**
     * Forks on the first call only; later calls return the cached proxy until kill.
     */
    public IJSpace load() throws Exception {

        if (alive)
            return mirrorSpace;

        mirrorSpace = forkMirror();
        alive = true;
        return mirrorSpace;
    }
    
    public IJSpace loadEmbedded() throws Exception {

    	 if (alive)
    	     return mirrorSpace;
    	 // Marked before the space starts so that a later kill uses a direct shutdown.
    	 embedded = true;
         RemoteUrlSpaceConfigurerProcess localConfigurer = new RemoteUrlSpaceConfigurerProcess();
         properties.setProperty("isMirror", "true");
         // Starts the mirror inside this JVM with the same properties the fork path uses.
         mirrorSpace = localConfigurer.getSpace(MIRROR_SERVICE_STRING, properties).getSpaceProxy();
         alive = true;
         return mirrorSpace;
    }

    public void kill() throws Exception {

        if (!alive)
            return;

        if (embedded && mirrorSpace != null)
            mirrorSpace.getDirectProxy().shutdown();
        else
            remoteUrlSpaceConfigurerService.kill("mirror-service_container:mirror-service");
        alive = false;
    }
    
    public URL getHibernateUrl(String propertiesFileName) throws Exception{
    	
        Properties schemaProp = ResourceLoader.findCustomPropertiesObj(propertiesFileName);
        return getHibernateUrl(schemaProp);
    }
    
    public URL getHibernateUrl(Properties schemaProp) throws Exception{
    	
         String initPropFile = schemaProp.getProperty("space-config.external-data-source.init-properties-file");
         // The schema properties name an init properties file, whose hibernate-config-file entry
         // is resolved to a resource URL.
         InputStream is = ResourceLoader.getResourceStream(initPropFile);
         Properties hibernateProp = new Properties();
         try {
             hibernateProp.load(is);
         } finally {
             if (is != null)
                 is.close();
         }
         return ResourceLoader.getResourceURL(hibernateProp.getProperty("hibernate-config-file"));
 
    }

    private IJSpace forkMirror()  throws Exception {

        TestUnitConfiguration mirrorServiceConfig
                = new TestUnitConfiguration(null, null, config.getServerJvmArgs(), null,
                        config.getServerSystemProp(), null, config.getServerClasspath(), null, null) ;
        
        // Mirror output goes to space-logs/mirror-service.log under the test directory.
        remoteUrlSpaceConfigurer.setOutputStreamFileName(config.getTestDirPath() + "/"
                + "space-logs" + "/" + "mirror-service.log");
        // Flags the space as a mirror before it is forked; the shared properties keep this flag
        // afterwards.
        properties.setProperty("isMirror", "true");
        return remoteUrlSpaceConfigurerService.fork(remoteUrlSpaceConfigurer, MIRROR_SERVICE_STRING, properties).getSpaceProxy();

    }
    
    public IJSpace getMirrorSpace(){
        return this.mirrorSpace;
    }

}
