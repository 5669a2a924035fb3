/* Stand-in for the space (data grid) host (not served): a space held in this JVM, with its entries, map and cluster role. */
package com.j_spaces.core.client;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.admin.IRemoteJSpaceAdmin;
import com.j_spaces.core.admin.StatisticsAdmin.OutgoingReplication;
import com.j_spaces.core.cluster.ClusterPolicy;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.cluster.replication.MirrorServiceConfig;
import com.mileren.datasource.SpaceDataSource;
import com.mileren.lrmi.LRMIRuntime;
import com.mileren.sync.SpaceSynchronizationEndpoint;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * A space of this JVM. The spaces of a JVM are kept in one registry under their member name
 * ("container:space"). Its cluster role, replication targets and admin views come from the cluster
 * settings of its URL: cluster_schema, total_members ("partitions[,backups]"), id and backup_id.
 * <p>
 * A primary hands each change (write, take) on to its replication targets: the other members
 * of its partition, or all other members of a replicated cluster without backups, and the mirror
 * when the custom property "cluster-config.mirror-service.enabled" is true. A target is reached
 * when it is running in this JVM; the changes for a target that is not wait in the redo log until
 * it is. A space set up with a synchronization endpoint passes its own changes to it; a mirror
 * passes the changes replicated to it.
 * <p>
 * A serialized space (as handed back by a forked JVM) keeps its URL and process id but not its
 * data: the copy starts empty and takes the place of the member of that name in the JVM that reads
 * it.
 */
public class LocalSpace implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String MIRROR_MEMBER_NAME = "mirror-service_container:mirror-service";
    private static final String MIRROR_ENABLED = "cluster-config.mirror-service.enabled";
    private static final String FAIL_BACK = "cluster-config.groups.group.fail-over-policy.fail-back";

    private static final Map<String, LocalSpace> SPACES = new HashMap<String, LocalSpace>();
    private static final Map<Class<?>, Field[]> FIELDS = new HashMap<Class<?>, Field[]>();

    private final SpaceURL url;
    private final long pid;
    private volatile boolean stopped;
    private volatile boolean shutdown;
    private transient SpaceSynchronizationEndpoint syncEndpoint;
    private transient List<Object> entries;
    private transient Map<Object, Object> map;
    private transient Map<String, List<Change>> redoLog;

    /**
     * One change, handed on to the replication targets and the synchronization endpoint.
     */
    private static class Change
    {
        final boolean write;
        final Object entry;

        Change(boolean write, Object entry)
        {
            this.write = write;
            this.entry = entry;
        }
    }

    private LocalSpace(SpaceURL url, SpaceSynchronizationEndpoint syncEndpoint)
    {
        this.url = url;
        this.pid = currentPid();
        this.syncEndpoint = syncEndpoint;
        init();
    }

    private void init()
    {
        entries = new ArrayList<Object>();
        map = new HashMap<Object, Object>();
        redoLog = new LinkedHashMap<String, List<Change>>();
    }

    private Object readResolve()
    {
        init();
        synchronized (SPACES)
        {
            SPACES.put(url.getMemberName(), this);
        }
        resumeReplication();
        return this;
    }

    /**
     * Lets every space of this JVM send the changes that wait for a member which can now be
     * reached.
     */
    private static void resumeReplication()
    {
        final List<LocalSpace> spaces;
        synchronized (SPACES)
        {
            spaces = new ArrayList<LocalSpace>(SPACES.values());
        }
        for (LocalSpace space : spaces)
            space.flushRedoLog();
    }

    /**
     * Creates the space of an embedded URL, or returns the member of that name already in this
     * JVM; finds the member named by any other URL.
     *
     * @param customProperties the properties a new space is set up with, or null for those of the URL
     * @param dataSource the store a new space loads its entries from, or null
     * @param syncEndpoint the store a new space passes its changes to, or null
     * @return a proxy of the space: a cluster view for a cluster member, and a local cache proxy
     *         when the URL has the flag "useLocalCache"
     * @throws FinderException when a looked-up member is not in this JVM
     */
    public static IJSpace find(SpaceURL url, Properties customProperties, SpaceDataSource dataSource,
                               SpaceSynchronizationEndpoint syncEndpoint) throws FinderException
    {
        LocalSpace space;
        boolean created = false;
        synchronized (SPACES)
        {
            if (url.isEmbedded())
            {
                space = SPACES.get(url.getMemberName());
                if (space == null)
                {
                    final SpaceURL spaceUrl = url.clone();
                    if (customProperties != null)
                        spaceUrl.setCustomProperties((Properties) customProperties.clone());
                    space = new LocalSpace(spaceUrl, syncEndpoint);
                    SPACES.put(spaceUrl.getMemberName(), space);
                    created = true;
                }
            }
            else
            {
                space = lookup(url.getContainerName(), url.getSpaceName());
                if (space == null)
                    throw new FinderException("No space [" + url.getMemberName() + "] in this JVM for URL [" + url + "]");
            }
        }
        if (created)
        {
            if (dataSource != null)
                space.load(dataSource.initialDataLoad());
            resumeReplication();
        }
        return new LocalSpaceProxy(space, space.isClusterMember(), url.getProperty("useLocalCache") != null);
    }

    /**
     * @param container the container name, "*" for any
     */
    private static LocalSpace lookup(String container, String spaceName)
    {
        if (!container.equals("*"))
            return SPACES.get(container + ":" + spaceName);
        for (LocalSpace space : SPACES.values())
        {
            if (space.url.getSpaceName().equals(spaceName))
                return space;
        }
        return null;
    }

    SpaceURL getURL()
    {
        return url;
    }

    boolean isClusterMember()
    {
        return url.getClusterSchema() != null;
    }

    private synchronized void load(List<Object> objects)
    {
        entries.addAll(objects);
    }

    void write(Object entry) throws RemoteException
    {
        synchronized (this)
        {
            checkAvailable();
            entries.add(entry);
        }
        changed(new Change(true, entry));
    }

    /**
     * @param take whether the entry found is removed
     * @return the first matching entry, or null
     */
    Object read(Object template, boolean take) throws RemoteException
    {
        final Field[] fields = fieldsOf(template);
        final Object found;
        synchronized (this)
        {
            checkAvailable();
            final int index = indexOf(template, fields);
            if (index == -1)
                return null;
            found = take ? entries.remove(index) : entries.get(index);
        }
        if (take)
            changed(new Change(false, found));
        return found;
    }

    synchronized int count(Object template) throws RemoteException
    {
        checkAvailable();
        final Field[] fields = fieldsOf(template);
        int count = 0;
        for (Object entry : entries)
        {
            if (matches(template, fields, entry))
                count++;
        }
        return count;
    }

    /**
     * Empties entries and map of this member; not handed on.
     */
    synchronized void clean() throws RemoteException
    {
        checkAvailable();
        entries.clear();
        map.clear();
    }

    synchronized Object mapPut(Object key, Object value)
    {
        checkMapAvailable();
        return map.put(key, value);
    }

    synchronized Object mapGet(Object key)
    {
        checkMapAvailable();
        return map.get(key);
    }

    void stop() throws RemoteException
    {
        checkConnected();
        stopped = true;
    }

    void start() throws RemoteException
    {
        checkConnected();
        stopped = false;
        resumeReplication();
    }

    /**
     * Takes the space out of this JVM; its operations fail from then on.
     */
    void shutdown() throws RemoteException
    {
        checkConnected();
        shutdown = true;
        synchronized (SPACES)
        {
            if (SPACES.get(url.getMemberName()) == this)
                SPACES.remove(url.getMemberName());
        }
    }

    /**
     * @return BACKUP for a member with a backup_id other than 0, else PRIMARY
     */
    SpaceMode getSpaceMode()
    {
        final String backupId = url.getProperty("backup_id");
        return backupId == null || backupId.equals("0") ? SpaceMode.PRIMARY : SpaceMode.BACKUP;
    }

    /**
     * @return null when the URL has no cluster_schema; a fail-over policy when the members have
     *         backups (or the schema names one); a replication policy when the member has targets
     */
    ClusterPolicy getClusterPolicy() throws RemoteException
    {
        checkConnected();
        final String schema = url.getClusterSchema();
        if (schema == null)
            return null;

        ClusterPolicy.FailOverPolicy failOverPolicy = null;
        if (getTotalMembers()[1] > 0 || schema.contains("backup"))
            failOverPolicy = new ClusterPolicy.FailOverPolicy(Boolean.parseBoolean(getCustomProperty(FAIL_BACK)));

        ClusterPolicy.ReplicationPolicy replicationPolicy = null;
        if (!getTargetNames().isEmpty())
        {
            replicationPolicy = new ClusterPolicy.ReplicationPolicy(
                    isMirrorEnabled() ? new MirrorServiceConfig(MIRROR_MEMBER_NAME) : null);
        }
        return new ClusterPolicy(failOverPolicy, replicationPolicy);
    }

    /**
     * @return the target member names (String[]) and their states (int[]): active when the target
     *         is reached, else disconnected
     */
    Object[] getReplicationStatus() throws RemoteException
    {
        checkConnected();
        flushRedoLog();
        final List<String> targets = getTargetNames();
        final String[] names = targets.toArray(new String[targets.size()]);
        final int[] states = new int[names.length];
        for (int i = 0; i < names.length; i++)
        {
            states[i] = reachable(names[i]) != null ? IRemoteJSpaceAdmin.REPLICATION_STATUS_ACTIVE
                    : IRemoteJSpaceAdmin.REPLICATION_STATUS_DISCONNECTED;
        }
        return new Object[] {names, states};
    }

    /**
     * @return the redo log size (the changes kept until every target has them: the most any
     *         target still waits for) and the changes still to be sent, counted once per target
     */
    OutgoingReplication getOutgoingReplication() throws RemoteException
    {
        checkConnected();
        flushRedoLog();
        synchronized (redoLog)
        {
            long redoLogSize = 0;
            long packets = 0;
            for (List<Change> pending : redoLog.values())
            {
                redoLogSize = Math.max(redoLogSize, pending.size());
                packets += pending.size();
            }
            return new OutgoingReplication(redoLogSize, packets);
        }
    }

    /**
     * Passes a change to the synchronization endpoint and to the replication targets.
     */
    private void changed(Change change)
    {
        if (syncEndpoint != null)
            synchronize(Collections.singletonList(change));

        if (getSpaceMode() != SpaceMode.PRIMARY)
            return;
        final List<String> targets = getTargetNames();
        if (targets.isEmpty())
            return;

        synchronized (redoLog)
        {
            for (String target : targets)
            {
                List<Change> pending = redoLog.get(target);
                if (pending == null)
                {
                    pending = new ArrayList<Change>();
                    redoLog.put(target, pending);
                }
                pending.add(change);
            }
        }
        flushRedoLog();
    }

    /**
     * Passes the changes to the synchronization endpoint in one call: the objects written, then
     * those removed.
     */
    private void synchronize(List<Change> changes)
    {
        final List<Object> written = new ArrayList<Object>();
        final List<Object> removed = new ArrayList<Object>();
        for (Change change : changes)
        {
            if (change.write)
                written.add(change.entry);
            else
                removed.add(change.entry);
        }
        syncEndpoint.synchronize(written, removed);
    }

    /**
     * Sends the waiting changes to each target that is reached.
     */
    private void flushRedoLog()
    {
        synchronized (redoLog)
        {
            for (Map.Entry<String, List<Change>> pending : redoLog.entrySet())
            {
                if (pending.getValue().isEmpty())
                    continue;
                final LocalSpace target = reachable(pending.getKey());
                if (target != null)
                {
                    target.applyReplicated(pending.getValue());
                    pending.getValue().clear();
                }
            }
        }
    }

    private void applyReplicated(List<Change> changes)
    {
        synchronized (this)
        {
            for (Change change : changes)
            {
                if (change.write)
                    entries.add(change.entry);
                else
                    entries.remove(change.entry);
            }
        }
        if (syncEndpoint != null && "mirror".equals(url.getProperty("schema")))
            synchronize(changes);
    }

    /**
     * @return the replication targets named by the cluster settings
     */
    private List<String> getTargetNames()
    {
        final List<String> targets = new ArrayList<String>();
        final String schema = url.getClusterSchema();
        if (schema == null)
            return targets;

        final int[] totalMembers = getTotalMembers();
        final String id = url.getProperty("id");
        final String backupId = url.getProperty("backup_id") == null ? "0" : url.getProperty("backup_id");
        if (totalMembers[1] > 0)
        {
            for (int backup = 0; backup <= totalMembers[1]; backup++)
            {
                if (!String.valueOf(backup).equals(backupId))
                    targets.add(memberName(id, String.valueOf(backup)));
            }
        }
        else if (schema.contains("replicated"))
        {
            for (int member = 1; member <= totalMembers[0]; member++)
            {
                if (!String.valueOf(member).equals(id))
                    targets.add(memberName(String.valueOf(member), "0"));
            }
        }
        if (isMirrorEnabled())
            targets.add(MIRROR_MEMBER_NAME);
        return targets;
    }

    /**
     * @return the partitions and the backups of each, from total_members
     */
    private int[] getTotalMembers()
    {
        final String totalMembers = url.getProperty("total_members");
        if (totalMembers == null)
            return new int[] {1, 0};
        final String[] members = SpaceURLValidator.getClusterMembers(totalMembers);
        return new int[] {Integer.parseInt(members[0]), members.length > 1 ? Integer.parseInt(members[1]) : 0};
    }

    private String memberName(String id, String backupId)
    {
        final SpaceURL member = url.clone();
        if (id != null)
            member.setProperty("id", id);
        member.setProperty("backup_id", backupId);
        return member.getMemberName();
    }

    private boolean isMirrorEnabled()
    {
        return Boolean.parseBoolean(getCustomProperty(MIRROR_ENABLED));
    }

    private String getCustomProperty(String key)
    {
        return url.getCustomProperties() == null ? null : url.getCustomProperties().getProperty(key);
    }

    /**
     * @return the running member of that name in this JVM that can be reached, or null
     */
    private LocalSpace reachable(String memberName)
    {
        final LocalSpace target;
        synchronized (SPACES)
        {
            target = SPACES.get(memberName);
        }
        if (target == null || target == this || target.shutdown || target.stopped
                || LRMIRuntime.getRuntime().isDisconnected(target.pid))
            return null;
        return target;
    }

    /**
     * @throws RemoteException when the space is shut down, stopped or disconnected
     */
    private void checkAvailable() throws RemoteException
    {
        checkConnected();
        if (stopped)
            throw new RemoteException("Space [" + url.getMemberName() + "] is stopped");
    }

    /**
     * @throws RemoteException when the space is shut down or its process is disconnected
     */
    void checkConnected() throws RemoteException
    {
        if (shutdown)
            throw new RemoteException("Space [" + url.getMemberName() + "] has been shut down");
        if (LRMIRuntime.getRuntime().isDisconnected(pid))
            throw new ConnectException("Space [" + url.getMemberName() + "] is disconnected from process " + pid);
    }

    private void checkMapAvailable()
    {
        try
        {
            checkAvailable();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private int indexOf(Object template, Field[] fields)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            if (matches(template, fields, entries.get(i)))
                return i;
        }
        return -1;
    }

    /**
     * @param fields the fields of the template's class, as given by {@link #fieldsOf}
     */
    private static boolean matches(Object template, Field[] fields, Object entry)
    {
        if (template == null)
            return true;
        if (!template.getClass().isInstance(entry))
            return false;
        if (fields == null)
            return template.equals(entry);
        try
        {
            for (Field field : fields)
            {
                final Object value = field.get(template);
                if (value != null && !Objects.deepEquals(value, field.get(entry)))
                    return false;
            }
            return true;
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Cannot read the fields of " + template.getClass().getName(), e);
        }
    }

    /**
     * @return the instance fields of the template's class and its superclasses, or null for a null
     *         template or a class of the Java platform, which is matched by equals
     */
    private static Field[] fieldsOf(Object template)
    {
        if (template == null || template.getClass().getName().startsWith("java."))
            return null;
        synchronized (FIELDS)
        {
            Field[] fields = FIELDS.get(template.getClass());
            if (fields == null)
            {
                final List<Field> list = new ArrayList<Field>();
                for (Class<?> type = template.getClass(); type != null && !type.getName().startsWith("java."); type = type.getSuperclass())
                {
                    for (Field field : type.getDeclaredFields())
                    {
                        if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
                            continue;
                        field.setAccessible(true);
                        list.add(field);
                    }
                }
                fields = list.toArray(new Field[list.size()]);
                FIELDS.put(template.getClass(), fields);
            }
            return fields;
        }
    }

    /**
     * @return the id of this process, read from the runtime name "pid@host", or -1
     */
    private static long currentPid()
    {
        final String name = ManagementFactory.getRuntimeMXBean().getName();
        final int index = name.indexOf('@');
        try
        {
            return index < 1 ? -1 : Long.parseLong(name.substring(0, index));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    @Override
    public String toString()
    {
        return url.getMemberName();
    }
}
