/*
 * Creates or joins a space from a URL in this JVM and returns its proxy together with this
 * process's id. The two-argument variant can first attach Hibernate persistence, a SanDisk
 * blob-store cache policy, filter providers and replication filters, taken from the given
 * properties and from system properties. All of this must reach the UrlSpaceConfigurer before
 * space() is called. A shutdown hook keeps the configurer so the space can be destroyed when the
 * JVM exits. The remaining methods simulate LRMI disconnection and reconnection for given pids, or
 * write thread and heap dumps.
 */
package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.mileren.blobstore.config.SanDiskBlobStoreConfigurer;
import com.mileren.blobstore.config.WriteMode;
import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;
import com.mileren.framework.annotations.LoggingLevelsHelper;
import com.mileren.framework.tgrid.util.DumpUtils;
import com.mileren.internal.exceptions.IllegalArgumentNullException;
import com.mileren.internal.utils.AbstractShutdownHook;
import com.mileren.logger.GSLogConfigLoader;
import com.mileren.lrmi.LRMIRuntime;
import com.j_spaces.core.IJSpace;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.SessionFactory;
import org.openspaces.core.space.BlobStoreDataCachePolicy;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.openspaces.core.space.filter.FilterProviderFactory;
import org.openspaces.core.space.filter.replication.ReplicationFilterProviderFactory;
import org.openspaces.persistency.hibernate.DefaultHibernateSpaceDataSourceConfigurer;
import org.openspaces.persistency.hibernate.DefaultHibernateSpaceSynchronizationEndpointConfigurer;
import org.openspaces.persistency.hibernate.SessionFactoryBuilder;
import org.openspaces.persistency.hibernate.StatelessHibernateSpaceDataSourceConfigurer;
import org.springframework.util.StringUtils;

public class RemoteUrlSpaceConfigurerProcess implements IRemoteUrlSpaceConfigurer
{

    private static final Logger logger = Logger.getLogger( RemoteUrlSpaceConfigurerProcess.class.getName() );
    /**
     * Empty until a getSpace call succeeds, then overwritten by each later call, so generateDump
     * labels its dump with the most recent space only.
     */
    private String remoteSpaceName = "";
    
    @Override
    public RemoteSpaceResult getSpace( String url ) throws Exception
    {

        // The guard skips building the concatenated message when FINER is off.
        if( logger.isLoggable( Level.FINER ) )
            logger.finer( "\n url: " + url );

        // Runs first on every call, so the logging levels taken from the system property are
        // loaded before the configurer or the space exists.
        instantiateGSLogConfigLoaderWithServerLoggingLevels();
        final UrlSpaceConfigurer urlSpaceConfigurer = new UrlSpaceConfigurer( url );

        // Creates or connects to the space the URL describes; any failure propagates to the caller
        // before a hook is registered or remoteSpaceName is changed.
        IJSpace space = urlSpaceConfigurer.space();
        // Is -1 when the JVM name does not start with a numeric pid.
        int pid = getProcessId();
        RemoteSpaceResult result = new RemoteSpaceResult( space, pid ); 

        // Unlike the properties variant, this hook is registered unconditionally, and every call
        // adds another hook holding its own configurer.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook( urlSpaceConfigurer ));

        remoteSpaceName = space.toString();
        return result;
    }

    @Override
    public RemoteSpaceResult getSpace( String url, Properties properties ) throws Exception
    {
        if( logger.isLoggable( Level.FINER ) )
            logger.finer( "\n url: " + url + "\n properties: " + properties );

        instantiateGSLogConfigLoaderWithServerLoggingLevels();
        final UrlSpaceConfigurer urlSpaceConfigurer = new UrlSpaceConfigurer( url );

        // Boolean.getBoolean is true only when the system property equals "true" ignoring case, so
        // by default (absent) the Hibernate setup runs.
        Boolean isOldEDSEnabled = Boolean.getBoolean( "com.mileren.quality.tf.old-eds.enabled" );
        if(!isOldEDSEnabled) {
            sessionFactoryInit(properties, urlSpaceConfigurer);
        }

        Boolean isBlobstoreEnabled = Boolean.getBoolean( "com.mileren.quality.tf.blobstore.enabled" );
        // isMirror stays false when the key is absent; a present value is true only for "true" in
        // any case, so "yes" counts as false.
        String isMirrorStr = properties.getProperty("isMirror");
        Boolean isMirror = false;
        if( isMirrorStr != null){
           isMirror =  Boolean.parseBoolean(properties.getProperty("isMirror"));   
        }
        // Mirrors never get a blob-store cache policy, even when the blob-store system property is
        // on.
        if(isBlobstoreEnabled && !isMirror)
            blobStoreInit(urlSpaceConfigurer, properties);
        // sessionFactoryInit may already have added these properties; it also removes
        // data-source-class from this same object, so that key is not added here either.
        urlSpaceConfigurer.addProperties( properties );
        
        // Each filter provider factory the helper derives from the properties is attached in
        // iteration order.
        PropertiesToFilterProviderFactory propertiesToFilterProviderFactory = new PropertiesToFilterProviderFactory(properties);
        for (FilterProviderFactory filterProviderFactory : propertiesToFilterProviderFactory) {
            urlSpaceConfigurer.addFilterProvider(filterProviderFactory);
        }
        
        PropertiesToReplicationFilterProviderFactory propertiesToReplicationFilterProviderFactory =
            new PropertiesToReplicationFilterProviderFactory(properties);
        for (ReplicationFilterProviderFactory replicationFilterProviderFactory : propertiesToReplicationFilterProviderFactory) {
            urlSpaceConfigurer.replicationFilterProvider(replicationFilterProviderFactory);
        }
        
        IJSpace space = urlSpaceConfigurer.space();
        int pid = getProcessId();
        RemoteSpaceResult result = new RemoteSpaceResult( space, pid ); 

        // Setting this system property to true leaves the space without a hook, so nothing
        // destroys it at JVM exit.
        if (!Boolean.getBoolean("com.mileren.framework.shutdownhook.disabled"))
            Runtime.getRuntime().addShutdownHook(new ShutdownHook( urlSpaceConfigurer ));
        
        remoteSpaceName = space.toString();
        return result;
    }

    /**
     * Builds the blob-store setup mostly from system properties; only the volume directory comes
     * from the space properties. Numeric values go through parseInt/valueOf, so a non-numeric
     * value throws NumberFormatException and aborts getSpace.
     */
    private void blobStoreInit(UrlSpaceConfigurer urlSpaceConfigurer, Properties properties){
        SanDiskBlobStoreConfigurer sanDiskBlobStoreConfigurer = new SanDiskBlobStoreConfigurer();
        String blobStoreCapacityGBstr = System.getProperty("blobstore.capacityGB");
        if(blobStoreCapacityGBstr != null)
        {
           Integer blobStoreCapacityGB = Integer.parseInt(blobStoreCapacityGBstr);
           sanDiskBlobStoreConfigurer.setBlobStoreCapacityGB(blobStoreCapacityGB);
        }
        
        String blobStoreCacheCapacityMBstr = System.getProperty("blobstore.cache.capacityMB");
        if(blobStoreCacheCapacityMBstr != null)
        {
           Integer blobStoreCacheCapacityMB = Integer.parseInt(blobStoreCacheCapacityMBstr);
           sanDiskBlobStoreConfigurer.setBlobStoreCacheSizeMB(blobStoreCacheCapacityMB);
        }
        
        String devices = System.getProperty("blobstore.devices");
        // Devices are the one mandatory setting; without them the space is never created.
        if(devices == null)
            throw new IllegalArgumentNullException("blobstore.devices must be set");
        
        sanDiskBlobStoreConfigurer.addDevices(devices);
        
        String writeThruStr = System.getProperty("blobstore.writethru");
        // WRITE_BEHIND is chosen only when the property is present and does not parse as true:
        // "false" or "no" give WRITE_BEHIND, while absent or "TRUE" give WRITE_THRU.
        WriteMode writeMode = WriteMode.WRITE_THRU;
        if(writeThruStr == null)
           writeMode = WriteMode.WRITE_THRU;
        else if(Boolean.parseBoolean(writeThruStr))
           writeMode = WriteMode.WRITE_THRU;
        else
           writeMode = WriteMode.WRITE_BEHIND;
        
        sanDiskBlobStoreConfigurer.setWriteMode(writeMode);
        
        String volumeDir = properties.getProperty("blobstore.volume.dir");
        if(volumeDir != null){
           logger.info("Blobstore volume dir ["+volumeDir+"]");    
           sanDiskBlobStoreConfigurer.addVolumeDir(volumeDir);
        }

        SanDiskBlobStoreHandler sanDiskBlobStoreHandler = sanDiskBlobStoreConfigurer.storageHandler();
        BlobStoreDataCachePolicy cachePolicy = new BlobStoreDataCachePolicy();
        
        // Defaults to "true"; when false, the setter is skipped and the policy keeps its own
        // default.
        Boolean recoverFromBlobStore = Boolean.parseBoolean(System.getProperty("blobstore.recover", "true"));
    	if (recoverFromBlobStore)
      	{
              cachePolicy.setRecoverFromBlobStore(recoverFromBlobStore);
      	}
        
        String avgObjectSize = System.getProperty("blobstore.objectsize");
        if(avgObjectSize != null){
           logger.info("Blobstore avarage object size ["+avgObjectSize+"]");    
           cachePolicy.setAvgObjectSizeKB(Long.valueOf(avgObjectSize));
        }
        
        String cacheEntriesPercentage = System.getProperty("blobstore.entriespercentage");
        if(cacheEntriesPercentage != null){
           logger.info("Blobstore cache Entries Percentage ["+cacheEntriesPercentage+"]");   
           cachePolicy.setCacheEntriesPercentage(Integer.valueOf(cacheEntriesPercentage));
        }
        
        // The handler built from the configurer above is what ties the cache policy to the SanDisk
        // devices; the policy is attached to the configurer only after all of its fields are set.
        cachePolicy.setBlobStoreHandler(sanDiskBlobStoreHandler);
        urlSpaceConfigurer.cachePolicy(cachePolicy);
    }
    
    /**
     * Wires Hibernate only when every guard passes in order: an init properties file is named, at
     * least one of the three class properties is set, any data-source-class is one of the two
     * Hibernate classes, and the space is persistent or a mirror. Any failed guard returns without
     * touching the configurer.
     */
    private void sessionFactoryInit(Properties properties, UrlSpaceConfigurer urlSpaceConfigurer) throws Exception {

        boolean hasSpaceDataSourceClass = StringUtils.hasLength(properties.getProperty("space-config.external-data-source.space-data-source-class"));
        boolean hasSpaceSyncEndpointClass = StringUtils.hasLength(properties.getProperty("space-config.external-data-source.space-sync-endpoint-class"));
        boolean hasDataSourceClass = StringUtils.hasLength(properties.getProperty("space-config.external-data-source.data-source-class"));
        boolean hasInitPropertiesFile = StringUtils.hasLength(properties.getProperty("space-config.external-data-source.init-properties-file"));

        if (!hasInitPropertiesFile) {
            return; // we have no init properties file
        }

        if (!hasDataSourceClass && !hasSpaceDataSourceClass && !hasSpaceSyncEndpointClass) {
            return; // we need at least one class name
        }

        if (hasDataSourceClass) {
            String defaultHibernateExternalDataSource = "org.openspaces.persistency.hibernate.DefaultHibernateExternalDataSource";
            String statelessHibernateExternalDataSource = "org.openspaces.persistency.hibernate.StatelessHibernateExternalDataSource";
            String dataSourceClass = properties.getProperty("space-config.external-data-source.data-source-class");
            // This match is exact and case-sensitive, while isStatelessHibernateExternalDataSource
            // compares ignoring case.
            if (!dataSourceClass.equals(defaultHibernateExternalDataSource) && !dataSourceClass.equals(statelessHibernateExternalDataSource)) {
                return; // the init properties file is supported only with
                        // Default/Stateless hibernate data sources
            }
        }

        boolean isPersistent = Boolean.parseBoolean(properties.getProperty("space-config.persistent.enabled"));
        boolean isMirror = Boolean.parseBoolean(properties.getProperty("isMirror"));
        if (!isPersistent && !isMirror)
            return;
        final String SPACE_CONFIG_XML_FILE_HIBERNATE = "space-config.external-data-source.init-properties-file";
        String hibernateConfigXmlLocation = properties.getProperty(SPACE_CONFIG_XML_FILE_HIBERNATE); // classpath location of the
                                                                                                 // init properties file
        Properties props = new Properties();
        // The file is resolved on this class's classpath; a missing resource yields a null stream,
        // which load() rejects with a NullPointerException rather than the wrapped IOException.
        InputStream in = RemoteUrlSpaceConfigurerProcess.class.getClassLoader().getResourceAsStream(hibernateConfigXmlLocation);
        try {
            props.load(in);
            in.close();
        } catch (IOException e) {
            throw new IOException("failed to read " + hibernateConfigXmlLocation + " file - " + e, e);
        }

        // creating session factory
        SessionFactory sessionFactory = SessionFactoryBuilder.getFactory(props.getProperty("hibernate-config-file"));

        StatelessHibernateSpaceDataSourceConfigurer statelessHibernateSpaceDataSourceConfigurer = null;
        DefaultHibernateSpaceDataSourceConfigurer defaultHibernateDataSourceConfigurer = null;

        // Exactly one of the two configurers is built, chosen by the same test used below, so each
        // later create() call uses the one that is non-null.
        if (isStatelessHibernateExternalDataSource(properties)) {
            statelessHibernateSpaceDataSourceConfigurer = new StatelessHibernateSpaceDataSourceConfigurer();
            statelessHibernateSpaceDataSourceConfigurer.sessionFactory(sessionFactory);
        } else { // we use Default
            defaultHibernateDataSourceConfigurer = new DefaultHibernateSpaceDataSourceConfigurer();
            defaultHibernateDataSourceConfigurer.sessionFactory(sessionFactory);
        }

        // Read-only gets just a data source. Read-write always gets a sync endpoint and also a
        // data source unless this is a mirror. For example, a mirror with a sync-endpoint class
        // gets only the endpoint.
        if (isReadOnly(properties)) {
            if (isStatelessHibernateExternalDataSource(properties)) {
                urlSpaceConfigurer.spaceDataSource(statelessHibernateSpaceDataSourceConfigurer.create());
            } else { // we use Default
                urlSpaceConfigurer.spaceDataSource(defaultHibernateDataSourceConfigurer.create());
            }
        } else { // readWrite
                 // creating synchronization endpoint based on session factory
            DefaultHibernateSpaceSynchronizationEndpointConfigurer endpointSyncConfigurer = new DefaultHibernateSpaceSynchronizationEndpointConfigurer();
            endpointSyncConfigurer.sessionFactory(sessionFactory);

            if (!isMirror) {
                if (isStatelessHibernateExternalDataSource(properties)) {
                    urlSpaceConfigurer.spaceDataSource(statelessHibernateSpaceDataSourceConfigurer.create());
                } else {
                    // we use Default
                    urlSpaceConfigurer.spaceDataSource(defaultHibernateDataSourceConfigurer.create());
                }
            }

            urlSpaceConfigurer.spaceSynchronizationEndpoint(endpointSyncConfigurer.create());
        }
        // removing the data-source-class property from 'properties' so it will
        // not be passed as a property to the space.
        if( properties.get("space-config.external-data-source.data-source-class") != null )
            properties.remove("space-config.external-data-source.data-source-class");
        urlSpaceConfigurer.addProperties( properties );

    }

    /**
     * With neither class property set, the result comes from usage: "read-only" in any case gives
     * true, any other value gives false, and absent gives false. With either class set, it is
     * read-only exactly when the sync endpoint is missing, so a data-source class alone gives true
     * and both give false.
     */
    private boolean isReadOnly(Properties properties){

        String spaceSyncEndpoint = properties.getProperty("space-config.external-data-source.space-sync-endpoint-class");
        String spaceDataSource = properties.getProperty("space-config.external-data-source.space-data-source-class");
        if(spaceSyncEndpoint == null && spaceDataSource == null){
            String readMode = properties.getProperty("space-config.external-data-source.usage");

            // spaceSyncEndpoint is always null in this branch, so only a missing usage reaches
            // this return.
            if(readMode == null && spaceSyncEndpoint == null)
                return false;

            if(readMode.equalsIgnoreCase("read-only"))
                return true;
            else
                return false;
        } else {
            if(spaceSyncEndpoint == null)	
                return true;
            else 
                return false;
        }                 
    }    


    private boolean isStatelessHibernateExternalDataSource(Properties properties)
    {
        // A null property fails equalsIgnoreCase and falls through to the Default configurer.
        String dataSourceClass = properties.getProperty("space-config.external-data-source.data-source-class");
        // Without a data-source-class property the Default data source is used.
        if("org.openspaces.persistency.hibernate.StatelessHibernateExternalDataSource".equalsIgnoreCase(dataSourceClass))
            return true;
        else
            return false;
    }

    private void instantiateGSLogConfigLoaderWithServerLoggingLevels()
    {
        // The loader returned by getLoader is not kept; the call is made for its effect of loading
        // these levels.
        Properties loggingProps = LoggingLevelsHelper.getLoggingLevelsFromSystemProperty();
        GSLogConfigLoader.getLoader(loggingProps);
    }


    @Override
    public void disconnectSpace( String spaceName, Integer ... pids ) throws Exception {
        // Each pid is disconnected in turn, and an empty argument list does nothing; spaceName is
        // used only in the log line.
        for (Integer pid : pids) {
            logger.info( "disconnecting space [ " + spaceName + " ] from these pid [ " + pid +" ]" );
            LRMIRuntime.getRuntime().simulatedDisconnectionByPID(pid);
        }
    }

    @Override
    public void reconnectSpace( String spaceName, Integer ... pids ) throws Exception {
        // Mirrors disconnectSpace and undoes the simulated disconnection for each pid.
        for (Integer pid : pids) {
            logger.info( "reconnecting space [ " + spaceName + " ] from these pid [ " + pid + " ]" );
            LRMIRuntime.getRuntime().simulatedReconnectionByPID(pid);
        }
    }

    @Override
    public void generateDump() throws RemoteException
    {
        // Before any getSpace call the label is "Space []".
        logger.info( DumpUtils.dumpThreads( "Space [" + remoteSpaceName + "]" ) );
    }

    @Override
    public void generateHeapDump( String spaceName, String testDirPath ) throws RemoteException
    {
        logger.info( "Generating heap dump of Space [" + spaceName + "]" );
        // Both arguments are passed straight to DumpUtils, which decides the file placed under
        // testDirPath.
        DumpUtils.dumpMemoryHeap( spaceName, testDirPath );
    }

    /**
     * attempt to extract process ID from jvmName.
     */
    static private int getProcessId() {
        // On HotSpot the runtime name usually has the form pid@host. For example, "12345@node1"
        // gives index 5 and returns 12345.
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        int index = jvmName.indexOf('@');

        if (index < 1) {
            // part before '@' empty (index = 0) / '@' not found (index = -1)
            return -1;
        }

        try {
            // A non-numeric prefix such as "abc@host" falls through to -1.
            return Integer.parseInt(jvmName.substring(0, index));
        } catch (NumberFormatException e) {
            // ignore
        }
        return -1;
    }

    /**
     * Each instance owns one configurer, which it destroys only when clean shutdown is requested.
     */
    private static class ShutdownHook extends AbstractShutdownHook {
        private final UrlSpaceConfigurer configurer;

        public ShutdownHook( UrlSpaceConfigurer configurer)
        {
            super( "ShutdownHook-RemoteUrlSpaceConfigurerProcess" );
            this.configurer = configurer;
        }

        protected void onShutdown()
        {
            try 
            {
                // Only the exact lowercase value "true" triggers destroy; the default "false"
                // leaves the space undestroyed at exit.
                if( "true".equals(System.getProperty("tgrid.space.clean.shutdown", "false")) ) {
                    logger.info( "clean shutdown space " + configurer.toString() );
                    // Exceptions from destroy are caught below, so a failing space cannot abort
                    // the rest of the shutdown hook.
                    configurer.destroy();
                } else {
                    logger.info( "shutdown space without calling hook" );
                }
            }
            catch( Exception e ) 
            {
                // printed to stderr rather than through the logger while shutting down
                e.printStackTrace();
            }
        }
        
        @Override
        protected void onShutdownTimeout( FileWriter fileWriter, long duration )
        {
            // The base timeout handling runs first, and a thread dump of every thread is then
            // appended to the same writer to show what the hook was blocked on.
            super.onShutdownTimeout( fileWriter, duration );
            String dumpMessage = DumpUtils.dumpThreads("Shutdown Hook Thread Dump");
            log(fileWriter, dumpMessage);
        }
    }

}
