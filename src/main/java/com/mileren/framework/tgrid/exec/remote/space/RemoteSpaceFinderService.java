/*
 * Keeps a registry, keyed by space member name, of the RemoteSpaceFinder behind each space and the
 * arguments of its lookup, so a member can be killed and later looked up again the same way. fork
 * runs the find, destroys the finder on failure and records a descriptor. kill marks the
 * descriptor and destroys the child processes. refork replays the recorded call only for a member
 * already marked killed. killAll and discardAll act on every entry, and discardAll also empties
 * the registry.
 */
package com.mileren.framework.tgrid.exec.remote.space;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceURL;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

public class RemoteSpaceFinderService
{
    /**
     * A later fork that yields the same member name replaces the earlier descriptor without
     * destroying that descriptor's finder.
     */
    Hashtable<String, MethodDescriptor> methodDescriptors = new Hashtable<String, MethodDescriptor>();

    /**
     * Records which find overload was used and its arguments, plus whether the member was killed;
     * only the fields that match method are set.
     */
    private static class MethodDescriptor
    {

        private static enum Method
        {
            forkWithUrl, forkWithProperties, forkWithSpaceUrl
        };

        Method method;
        String url;
        Properties customProperties;
        SpaceURL spaceUrl;
        RemoteSpaceFinder remoteSpaceFinder;
        /**
         * Set by kill and killAll and never reset; refork stores a fresh descriptor through fork,
         * so the new entry starts unkilled.
         */
        boolean killed;

        MethodDescriptor( RemoteSpaceFinder remoteSpaceFinder, String url )
        {
            this.remoteSpaceFinder = remoteSpaceFinder;
            this.url = url;
            this.method = Method.forkWithUrl;
        }

        MethodDescriptor( RemoteSpaceFinder remoteSpaceFinder, String url,
                Properties props )
        {

            this.remoteSpaceFinder = remoteSpaceFinder;
            this.url = url;
            this.customProperties = props;
            this.method = Method.forkWithProperties;
        }

        MethodDescriptor( RemoteSpaceFinder remoteSpaceFinder, SpaceURL url )
        {

            this.remoteSpaceFinder = remoteSpaceFinder;
            this.spaceUrl = url;
            this.method = Method.forkWithSpaceUrl;
        }

        public void markAsKilled()
        {
            killed = true;
        }

        public boolean killed()
        {
            return killed;
        }
    }

    /**
     * If the lookup fails, the finder's child processes are destroyed, nothing is recorded and the
     * exception is rethrown. On success the descriptor is stored under the member name reported by
     * the returned proxy.
     */
    public IJSpace fork( RemoteSpaceFinder remoteSpaceFinder, String url )
        throws RemoteFinderException
    {
        IJSpace remoteSpace = null;
        try
        {
            remoteSpace = remoteSpaceFinder.find( url );
        }
        catch ( RemoteFinderException rfe )
        {
            remoteSpaceFinder.destroy();
            throw rfe;
        }

        methodDescriptors.put( extractMemberName( remoteSpace ),
                               new MethodDescriptor( remoteSpaceFinder, url ) );
        return remoteSpace;
    }

    /**
     * Same as the url overload, and it also keeps the properties so refork can pass them again.
     */
    public IJSpace fork( RemoteSpaceFinder remoteSpaceFinder, String url,
            Properties properties )
        throws RemoteFinderException
    {
        IJSpace remoteSpace = null;
        try
        {
            remoteSpace = remoteSpaceFinder.find( url, properties );
        }
        catch ( RemoteFinderException rfe )
        {
            remoteSpaceFinder.destroy();
            throw rfe;
        }
        methodDescriptors.put( extractMemberName( remoteSpace ),
                               new MethodDescriptor( remoteSpaceFinder, url,
                                       properties ) );
        return remoteSpace;
    }

    /**
     * Same as the url overload, keeping the SpaceURL for a later refork.
     */
    public IJSpace fork( RemoteSpaceFinder remoteSpaceFinder, SpaceURL url )
        throws RemoteFinderException
    {
        IJSpace remoteSpace = null;
        try
        {
            remoteSpace = remoteSpaceFinder.find( url );
        }
        catch ( RemoteFinderException rfe )
        {
            remoteSpaceFinder.destroy();
            throw rfe;
        }

        methodDescriptors.put( extractMemberName( remoteSpace ),
                               new MethodDescriptor( remoteSpaceFinder, url ) );
        return remoteSpace;
    }

    public static String extractMemberName( IJSpace space )
    {
        return space.getURL().getMemberName();
    }

    /**
     * Needs a known member that is marked killed. It reuses the same RemoteSpaceFinder, which
     * starts a new child, and fork then stores a new descriptor under the new proxy's member name.
     */
    public IJSpace refork( String memberName )
        throws RemoteFinderException
    {
        MethodDescriptor methodDescriptor = methodDescriptors.get( memberName );
        if ( methodDescriptor == null )
            throw new IllegalArgumentException( "refork called for unknown member: ["
                + memberName + "]" );

        if ( !methodDescriptor.killed() )
            throw new IllegalStateException( "trying to re-fork a live member: ["
                + memberName + "]" );

        switch ( methodDescriptor.method )
        {
        case forkWithUrl:
            return fork( methodDescriptor.remoteSpaceFinder,
                         methodDescriptor.url );
        case forkWithProperties:
            return fork( methodDescriptor.remoteSpaceFinder,
                         methodDescriptor.url, methodDescriptor.customProperties );
        case forkWithSpaceUrl:
            return fork( methodDescriptor.remoteSpaceFinder, methodDescriptor.spaceUrl );
        default:
            throw new IllegalStateException( "unknown descriptor: ["
                + methodDescriptor.method + "] for member: [" + memberName + "]" );
        }
    }

    /**
     * The descriptor is marked before destroy, so a second kill throws even if destroy did not
     * stop the process. The result reports whether the latest launch is finished right after the
     * stop.
     */
    public boolean kill( String memberName )
    {
        MethodDescriptor methodDescriptor = methodDescriptors.get( memberName );
        if ( methodDescriptor == null )
            throw new IllegalArgumentException( "kill called for unknown member: ["
                + memberName + "]" );

        if ( methodDescriptor.killed() )
        {
            throw new IllegalStateException( "trying to re-kill member: ["
                + memberName + "]" );
        }
        methodDescriptor.markAsKilled();
        methodDescriptor.remoteSpaceFinder.destroy();
        return methodDescriptor.remoteSpaceFinder.destroyed();
    }

    /**
     * Unlike kill, this skips the killed check, so already killed members are destroyed again
     * without an exception; entries stay registered, so each can be reforked.
     */
    public void killAll()
    {
        for ( MethodDescriptor methodDescriptor : methodDescriptors.values() )
        {
            methodDescriptor.markAsKilled();
            methodDescriptor.remoteSpaceFinder.destroy();
        }
    }

    /**
     * After this, kill, refork and generateHeapDump throw IllegalArgumentException for every
     * member registered before.
     */
    public void discardAll()
    {
        killAll();
        methodDescriptors.clear();
    }

    /**
     * Generates heap dump in remote JVM
     * 
     * @param memberName
     *            - Space instance's member name
     * @param testDirPath
     *            - destination directory location
     */
    public void generateHeapDump( String memberName, String testDirPath )
    {

        MethodDescriptor methodDescriptor = methodDescriptors.get( memberName );
        if ( methodDescriptor == null )
            throw new IllegalArgumentException( "generateHeap Dump called for unknown member: ["
                + memberName + "]" );

        try
        {
            methodDescriptor.remoteSpaceFinder.generateHeapDump( memberName,
                                                                 testDirPath );
        }
        catch ( RemoteException e )
        {
            // A RemoteException is printed and not rethrown, so callers see no exception.
            e.printStackTrace();
        }
    }
}
