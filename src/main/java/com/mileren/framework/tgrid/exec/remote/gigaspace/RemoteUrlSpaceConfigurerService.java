package com.mileren.framework.tgrid.exec.remote.gigaspace;

import com.mileren.framework.tgrid.util.SpaceUtils;
import com.j_spaces.core.IJSpace;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Keeps one descriptor per member name so a killed remote process can be started again with the
 * arguments it was first created with. A later fork or disconnect under the same key replaces the
 * earlier descriptor.
 */
public class RemoteUrlSpaceConfigurerService {

    /**
     * Hashtable synchronizes single calls, but a get followed by a put across a method is not
     * atomic as a whole.
     */
    Hashtable<String, MethodDescriptor> methodDescriptors = new Hashtable<String, MethodDescriptor>();

    /**
     * remote methods can be restarted any time, based on the same parameters
     * that were used when the method was first applied. This is needed in order
     * to restart remote methods with same parameters.
     */
    private static class MethodDescriptor {

        /**
         * Only forkWithUrl and forkWithProperties can be reforked; a descriptor holding
         * disconnectSpace or reconnectSpace reaches the default branch of refork and throws.
         */
        private static enum Method {
            forkWithUrl, forkWithProperties, disconnectSpace, reconnectSpace
        };

        Method method;
        String url;
        RemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer;
        /**
         * Starts false and is only set by markAsKilled. refork requires it to be true and kill
         * requires it to be false, so each member alternates between kill and refork.
         */
        boolean killed;
        Properties customProperties;
        Integer[] pids;
        String spaceName;

        MethodDescriptor(RemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer,
                String url) {
            this.remoteUrlSpaceConfigurer = remoteUrlSpaceConfigurer;
            this.url = url;
            this.method = Method.forkWithUrl;
        }

        MethodDescriptor(RemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer,
                String url, Properties props) {
            this.remoteUrlSpaceConfigurer = remoteUrlSpaceConfigurer;
            this.url = url;
            this.customProperties = props;
            this.method = Method.forkWithProperties;
        }

        /**
         * Used for disconnect and reconnect records; url and customProperties stay null, so this
         * descriptor cannot be used to refork.
         */
        MethodDescriptor(RemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer,
                Method method, String spaceName, Integer... pids) {
            this.remoteUrlSpaceConfigurer = remoteUrlSpaceConfigurer;
            this.pids = pids;
            this.spaceName = spaceName;
            this.method = method;
        }

        public void markAsKilled() {
            killed = true;
        }

        public boolean killed() {
            return killed;
        }
    }

    /**
     * fork a process on a remote machine with given UrlSpaceConfigurer url and
     * store the RemoteUrlSpaceConfigurer and the UrlSpaceConfigurer used to
     * create the given RemoteUrlSpaceConfigurer in local storage.
     * 
     * @param remoteUrlSpaceConfigurer
     *            the remote process/member
     * @param url
     *            the url used to create the remote member process
     * @return {@link RemoteSpaceResult}
     * @throws RemoteUrlSpaceConfigurerException
     */
    public RemoteSpaceResult fork(
            RemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer, String url)
            throws RemoteUrlSpaceConfigurerException {
        RemoteSpaceResult result;
        try {
            // If the remote call fails, the remote invoker is destroyed before rethrowing, so a
            // failed fork leaves no process running and records no descriptor.
            result = remoteUrlSpaceConfigurer.getSpace(url);
        } catch (RemoteUrlSpaceConfigurerException rusce) {

            // destroy the remote invoker
            remoteUrlSpaceConfigurer.destroy();
            throw rusce;
        }

        // store the descriptor for this member, so it can be restarted if
        // needed using the same url/properties and member name
        methodDescriptors.put(extractMemberName(result.getSpaceProxy()),
                new MethodDescriptor(remoteUrlSpaceConfigurer, url));

        // the spaceProxy should have a finder-url instead of the space
        // name, in order to enable recovering from failures
        result
                .setSpaceProxy(findIJSpaceWithFinderURL(result.getSpaceProxy()));

        return result;
    }

    /**
     * fork a process on a remote machine with given UrlSpaceConfigurer url and
     * store the RemoteUrlSpaceConfigurer and the UrlSpaceConfigurer used to
     * create the given RemoteUrlSpaceConfigurer in local storage.
     * 
     * @param remoteUrlSpaceConfigurer
     *            the remote process/member
     * @param url
     *            the url used to create the remote member process
     * @return {@link RemoteSpaceResult}
     * @throws RemoteUrlSpaceConfigurerException
     */
    public RemoteSpaceResult fork(
            RemoteUrlSpaceConfigurer remoteUrlSpaceConfigurer, String url,
            Properties properties) throws RemoteUrlSpaceConfigurerException {
        RemoteSpaceResult result;
        try {
            // Same sequence as the url-only fork, except the properties are also stored so that
            // refork passes the same set again.
            result = remoteUrlSpaceConfigurer.getSpace(url, properties);
        } catch (RemoteUrlSpaceConfigurerException rusce) {
            // destroy the remote invoker
            remoteUrlSpaceConfigurer.destroy();
            throw rusce;
        }
        // store the descriptor for this member, so it can be restarted if
        // needed using the same url/properties and member name
        methodDescriptors.put(extractMemberName(result.getSpaceProxy()),
                new MethodDescriptor(remoteUrlSpaceConfigurer, url, properties));

        // the spaceProxy should have a finder-url instead of the space
        // name, in order to enable recovering from failures
        result
                .setSpaceProxy(findIJSpaceWithFinderURL(result.getSpaceProxy()));

        return result;
    }

    /**
     * @param space
     *            the IJSpace
     * @return <code>space.getURL().getMemberName()</code>
     */
    public static String extractMemberName(IJSpace space) {
        // Throws NullPointerException if space is null.
        return space.getURL().getMemberName();
    }

    /**
     * starts a new
     * {@link RemoteUrlSpaceConfigurer}
     * using a new Process with identical url/properties as the given member
     * name
     * 
     * @param memberName
     *            member name to start
     * @return {@link RemoteSpaceResult}
     * @throws RemoteUrlSpaceConfigurerException
     */
    public RemoteSpaceResult refork(String memberName)
            throws RemoteUrlSpaceConfigurerException {
        // Throws IllegalArgumentException for an unknown name, and IllegalStateException unless
        // kill ran first. A refork puts a fresh descriptor with killed set to false, which makes
        // the member live again.
        MethodDescriptor methodDescriptor = methodDescriptors.get(memberName);
        if (methodDescriptor == null) {
            throw new IllegalArgumentException(
                    "refork called for unknown member: [" + memberName + "]");
        }

        if (!methodDescriptor.killed()) {
            throw new IllegalStateException(
                    "trying to re-fork a live member: [" + memberName + "]");
        }

        switch (methodDescriptor.method) {
        case forkWithUrl:
            return fork(methodDescriptor.remoteUrlSpaceConfigurer,
                    methodDescriptor.url);
        case forkWithProperties:
            return fork(methodDescriptor.remoteUrlSpaceConfigurer,
                    methodDescriptor.url, methodDescriptor.customProperties);
        default:
            throw new IllegalStateException("unknown descriptor: ["
                    + methodDescriptor.method + "] for member: [" + memberName
                    + "]");
        }
    }

    /**
     * Disconnect space
     * 
     * @param spaceName
     *            space name to disconnect
     * @param pids
     *            remote jvm ids to disconnect from
     * @throws RemoteUrlSpaceConfigurerException
     */
    public void disconnectSpace(String spaceName, Integer... pids)
            throws RemoteUrlSpaceConfigurerException {
        MethodDescriptor methodDescriptor = null;
        try {
            // The map is keyed by member name; a space name is looked up through its members.
            methodDescriptor = getDescriptor(spaceName);
            methodDescriptor.remoteUrlSpaceConfigurer.disconnectSpace(
                    spaceName, pids);
        } catch (RemoteUrlSpaceConfigurerException rusce) {
            // destroy the remote invoker
            methodDescriptor.remoteUrlSpaceConfigurer.destroy();
            throw rusce;
        }
        // store the descriptor of this call for the space
        methodDescriptors.put(spaceName, new MethodDescriptor(
                methodDescriptor.remoteUrlSpaceConfigurer,
                MethodDescriptor.Method.disconnectSpace, spaceName, pids));
    }

    /**
     * Reconnect space after it disconnected
     * 
     * @param spaceName
     *            space name to reconnect
     * @param pids
     *            remote jvm ids to reconnect to
     * @throws RemoteUrlSpaceConfigurerException
     */
    public void reconnectSpace(String spaceName, Integer... pids)
            throws RemoteUrlSpaceConfigurerException {
        MethodDescriptor methodDescriptor = null;
        try {
            methodDescriptor = getDescriptor(spaceName);
            methodDescriptor.remoteUrlSpaceConfigurer.reconnectSpace(spaceName,
                    pids);
        } catch (RemoteUrlSpaceConfigurerException rusce) {
            // destroy the remote invoker
            methodDescriptor.remoteUrlSpaceConfigurer.destroy();
            throw rusce;
        }
        // store the descriptor of this call for the space
        methodDescriptors.put(spaceName, new MethodDescriptor(
                methodDescriptor.remoteUrlSpaceConfigurer,
                MethodDescriptor.Method.reconnectSpace, spaceName, pids));
    }

    /**
     * @param spaceName
     *            a member name, or the space name of a forked member
     * @return the descriptor stored under the given name, else that of a member
     *         of the space of that name
     */
    private MethodDescriptor getDescriptor(String spaceName) {
        MethodDescriptor methodDescriptor = methodDescriptors.get(spaceName);
        for (String memberName : methodDescriptors.keySet()) {
            if (methodDescriptor == null && memberName.endsWith(":" + spaceName))
                methodDescriptor = methodDescriptors.get(memberName);
        }
        if (methodDescriptor == null) {
            throw new IllegalArgumentException(
                    "disconnect or reconnect called for unknown space: [" + spaceName + "]");
        }
        return methodDescriptor;
    }

    /**
     * kill a remote UrlSpaceConfigurer process with given member name
     * 
     * @param memberName
     *            member name to kill
     * @return <code>true</code> if the remote process is destroyed, else
     *         <code>false</code>
     */
    public boolean kill(String memberName) {
        return kill(memberName, false);
    }

    /**
     * kill a remote UrlSpaceConfigurer process with given member name
     * 
     * @param memberName
     *            member name to kill
     * @param force
     *            passed on to the remote configurer's destroy
     * @return <code>true</code> if the remote process is destroyed, else
     *         <code>false</code>
     */
    public boolean kill(String memberName, boolean force) {
        MethodDescriptor methodDescriptor = methodDescriptors.get(memberName);
        if (methodDescriptor == null) {
            throw new IllegalArgumentException(
                    "kill called for unknown member: [" + memberName + "]");
        }

        if (methodDescriptor.killed()) {
            throw new IllegalStateException("trying to re-kill member: ["
                    + memberName + "]");
        }
        // The descriptor is marked killed before destroy runs, so refork becomes allowed even if
        // destroy fails. The return value reports whether the remote process actually ended.
        methodDescriptor.markAsKilled();
        methodDescriptor.remoteUrlSpaceConfigurer.destroy(force);
        return methodDescriptor.remoteUrlSpaceConfigurer.destroyed();
    }

    /**
     * kill all indexed methods
     */
    public void killAll() {
        // Marks every entry killed, including ones that are already killed, and never throws on a
        // second kill the way kill() does.
        for (MethodDescriptor methodDescriptor : methodDescriptors.values()) {
            methodDescriptor.markAsKilled();
            methodDescriptor.remoteUrlSpaceConfigurer.destroy();
        }
    }

    /**
     * clear all indexed methods
     */
    public void discardAll() {
        // Kills before clearing, because once the descriptors are removed the remote processes can
        // no longer be reached.
        killAll();
        methodDescriptors.clear();
    }

    /**
     * dump remote method threads
     */
    public void dumpAll() {
        // A failure on one member is printed and the loop moves on, so every remaining member is
        // still dumped.
        for (MethodDescriptor methodDescriptor : methodDescriptors.values()) {
            try {
                methodDescriptor.remoteUrlSpaceConfigurer.generateDump();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Generate heap dump on remote JVM
     * 
     * @param memberName
     *            - Space instance's member name
     * @param testDirPath
     *            - destination directory location
     */
    public void generateHeapDump(String memberName, String testDirPath) {

        MethodDescriptor methodDescriptor = methodDescriptors.get(memberName);
        if (methodDescriptor == null) {
            throw new IllegalArgumentException(
                    "generateHeap Dump called for unknown member: ["
                            + memberName + "]");
        }
        try {
            methodDescriptor.remoteUrlSpaceConfigurer.generateHeapDump(
                    memberName, testDirPath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * lookup group & lookup locator info are stored with the space, this method
     * creates a new Configurer that will lookup the IJSpace based on the given
     * finder-url, retrieved from the given url of the given IJSpace
     * 
     * @param space
     *            the IJSpace to fetch the url from
     */
    public IJSpace findIJSpaceWithFinderURL(IJSpace space) {
        return SpaceUtils.findIJSpaceWithFinderURL(space);
    }
}
