/*
 * Starts embedded Jini infrastructure inside the current JVM: a Webster HTTP server, a lookup
 * service and a transaction manager. The constructor loads a security policy, sets the lookup
 * groups and starts a Webster on port 0. startLookupService and startTxnManager each build a
 * service by reflection from a configuration URL and keep the created implementation and proxy in
 * a field. main calls them in this order: construct, start a second Webster on a fixed port, then
 * the lookup service, then the transaction manager.
 */
package com.mileren.framework.tgrid;

import com.mileren.internal.lookup.LookupUtils;
import com.mileren.start.SystemConfig;
import com.mileren.tgrid.tools.TGridHelper;
import com.j_spaces.core.Constants;
import com.j_spaces.kernel.ResourceLoader;
import com.j_spaces.kernel.SecurityPolicyLoader;
import com.sun.jini.start.LifeCycle;
import com.sun.jini.start.NonActivatableServiceDescriptor;
import com.sun.jini.start.ServiceProxyAccessor;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Arrays;

import net.jini.admin.Administrable;
import net.jini.core.lookup.ServiceRegistrar;

import org.jini.rio.boot.BootUtil;
import org.jini.rio.tools.webster.Webster;

public class JiniServiceStarter {

    private final Webster _webster;
    private NonActivatableServiceDescriptor.Created _mahaloCreatedRef;
    private NonActivatableServiceDescriptor.Created _reggieCreatedRef;
    
    /**
     * Given groups are joined by Arrays.toString with the brackets cut off, e.g. {"tester",
     * "tester2"} becomes "[tester, tester2]" and then "tester, tester2". With no arguments, groups
     * already set are kept, and only a null setting falls back to the default group.
     */
    public JiniServiceStarter(String...groups) {
        //set default security policy
        SecurityPolicyLoader.loadPolicy("policy.all");
        if (groups.length > 0){
            final String groupsStr = Arrays.toString(groups);
            LookupUtils.setGroups(groupsStr.substring(1, groupsStr.length()-1));           
        }
        else if (LookupUtils.getGroups() == null){
            LookupUtils.setGroups(Constants.LookupManager.LOOKUP_GROUP_DEFAULT);
        }

        _webster = startWebster(0);
    }
    
    /**
     * With no directories, the roots are the folder holding the archive that contains
     * ServiceRegistrar plus that folder's parent, joined by ";". Given directories are each
     * followed by ";", e.g. "a;b;". Any exception is rethrown wrapped in a RuntimeException.
     */
    private Webster startWebster(int port, String... rootWebDirs){
        StringBuilder roots = null;
        Webster websterHttpServer;
        try {
            if (rootWebDirs.length == 0){
                final String location = TGridHelper.getClassLocation(ServiceRegistrar.class);
                final String jars = new File(location).getParent();
                roots = new StringBuilder(jars).append(";").append(new File(jars).getParentFile());                
            }
            else{
                roots = new StringBuilder();
                for (String dir : rootWebDirs)
                    roots.append(dir).append(";"); 
            }
            
            final String websterAddress = BootUtil.getHostAddress();
            websterHttpServer = new Webster(port, roots.toString(), websterAddress);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to start Webster HTTP server", e);
        }
        return websterHttpServer;
    }
    
   
    
    /**
     * Derives the config URL by cutting ".template" off the services.config.template resource
     * found on the context class loader, e.g. ".../services.config.template" becomes
     * ".../services.config". If the resource is absent, getResource returns null and the resulting
     * NullPointerException is wrapped like any other Throwable.
     */
    public Administrable startTxnManager(){
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            URL mahaloConfig = classLoader.getResource("services.config.template");
            mahaloConfig = new URL(mahaloConfig.toExternalForm().substring(0, mahaloConfig.toExternalForm().lastIndexOf(".template")));
            
            // The class is loaded by name and its (String[], LifeCycle) constructor made
            // accessible so it can be invoked even when not public; the config URL is the only
            // argument and the life cycle is null.
            Class mahaloClass = Thread.currentThread().getContextClassLoader().loadClass("com.sun.jini.mahalo.TransientMahaloImpl");
            Constructor constructor = mahaloClass.getDeclaredConstructor(new Class[] {String[].class, LifeCycle.class});
            constructor.setAccessible(true);
            
            final Object impl = constructor.newInstance(new Object[] {new String[]{mahaloConfig.toExternalForm()}, null});
            final Object proxy = ((ServiceProxyAccessor)impl).getServiceProxy();
            // The created pair is kept in a field, and a second call replaces the earlier
            // reference.
            _mahaloCreatedRef = new NonActivatableServiceDescriptor.Created(impl, proxy);
            return  (Administrable)((ServiceProxyAccessor)impl).getServiceProxy();
        }
        catch (Throwable ex){
            throw new RuntimeException("Failed to start an embedded Mahalo Jini Transaction Manager", ex);
        }
    }
    
    public ServiceRegistrar startLookupService(){
        try {
            //start jini lookup service
            final URL reggieConfig = ResourceLoader.getServicesConfigUrl();
            // Follows the same reflective pattern as startTxnManager, but the config URL comes
            // from ResourceLoader and the class name from SystemConfig; only Exception is caught
            // here, so an Error propagates unwrapped.
            final Class reggieClass = Thread.currentThread().getContextClassLoader().loadClass(SystemConfig.getReggieClassName());
            Constructor constructor = reggieClass.getDeclaredConstructor(new Class[] {String[].class, LifeCycle.class});
            constructor.setAccessible(true);
            
            Object reggieImpl = constructor.newInstance(new Object[] {new String[]{reggieConfig.toExternalForm()}, null});
            final Object reggieProxy = ((ServiceProxyAccessor)reggieImpl).getServiceProxy();
            _reggieCreatedRef = new NonActivatableServiceDescriptor.Created(reggieImpl, reggieProxy);
            return (ServiceRegistrar)reggieProxy;
        }
        catch (Exception e){
            throw new RuntimeException("Failed to start an embedded Jini Lookup Service", e);
        }        
    }
    
    /**
     * The constructor already starts one Webster on port 0; the call here starts another on 8087,
     * whose Webster is not stored.
     */
    public static void main(String[] args) throws Exception{
        JiniServiceStarter jss = new JiniServiceStarter("tester", "tester2");
        jss.startWebster(8087, "/Users/tester/TGrid/lib", "/Users/tester/TGrid/config");
        jss.startLookupService();
        jss.startTxnManager();
    }
}
