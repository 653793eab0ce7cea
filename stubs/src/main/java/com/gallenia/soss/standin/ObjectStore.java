// Stand-in for the store server: the in-memory object store (objects, versions, locks, timeouts, dependencies).
package com.gallenia.soss.standin;

import com.gallenia.soss.client.da.StateServerKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Objects of every app id, keyed by the client's own StateServerKey. Callers change objects only
 * while holding this store's monitor (synchronized (store)); the methods here take it themselves.
 */
public class ObjectStore {
    /**
     * Removal causes passed to listeners; EXPIRED and DEPENDENCY are the client's STOR_EXP_* codes.
     */
    public static final int CLEARED = -1, REMOVED = 0, EXPIRED = 1, DEPENDENCY = 3;

    public interface RemovalListener {
        /**
         * Called with the store's monitor held, after the object left the store.
         */
        void removed(Obj o, int cause);
    }

    /**
     * One stored object. Fields are read and written under the store's monitor.
     */
    public static final class Obj {
        public final StateServerKey key;
        public byte[] value = new byte[0];
        /**
         * The last 448-byte SossObjMetadata block the client sent (its index slots fill bytes 0..319).
         */
        public byte[] meta = new byte[448];
        /**
         * Property blob of the extended data block (block type 2), or null.
         */
        public byte[] props;
        public String keyString;
        public int version, lock;
        /**
         * param1 option bits of the put that set the create policy, and what came with them.
         */
        public int flags, timeoutSeconds, backingStoreSeconds, pollSeconds;
        public StateServerKey[] parents = new StateServerKey[0];
        /**
         * Milliseconds since the epoch.
         */
        public long created, updated, expiresAt = Long.MAX_VALUE;

        Obj(StateServerKey key) {
            this.key = key;
            created = System.currentTimeMillis();
        }
    }

    private final Map<StateServerKey, Obj> objects = new HashMap<StateServerKey, Obj>();
    private final List<RemovalListener> listeners = new CopyOnWriteArrayList<RemovalListener>();
    private int lastVersion = 0;
    /**
     * Asked first when an object's timeout passes; returning true means the caller takes the
     * object over (it must then remove it or move expiresAt), false lets the store remove it.
     */
    public volatile Predicate<Obj> onExpire;
    /**
     * Asked the same way before an object is removed because a parent went.
     */
    public volatile Predicate<Obj> onDependency;

    ObjectStore() {
        new Timer("StandInExpiry", true).schedule(new TimerTask() {
            @Override
            public void run() {
                for (Obj o : all()) {
                    synchronized (ObjectStore.this) {
                        expireIfDue(o);
                    }
                }
            }
        }, 100, 100);
    }

    public void addListener(RemovalListener l) {
        listeners.add(l);
    }

    /**
     * The live object for the key, or null; an object whose timeout has passed is expired first.
     */
    public synchronized Obj get(StateServerKey key) {
        Obj o = objects.get(key);
        return o == null || expireIfDue(o) ? null : o;
    }

    public synchronized List<Obj> all() {
        return new ArrayList<Obj>(objects.values());
    }

    synchronized Obj create(StateServerKey key) {
        Obj o = new Obj(key);
        objects.put(key, o);
        return o;
    }

    /**
     * Versions come from one counter, so a re-created object never repeats a version a client cached.
     */
    synchronized int nextVersion() {
        return ++lastVersion;
    }

    /**
     * Restarts a sliding timeout on access; an absolute one (0x40) never, 0x100000 only on updates.
     */
    synchronized void touch(Obj o, boolean read) {
        if (o.timeoutSeconds > 0 && (o.flags & 0x40) == 0 && !(read && (o.flags & 0x100000) != 0)) {
            restartTimeout(o, System.currentTimeMillis());
        }
    }

    /**
     * The object's timeout runs from this time (milliseconds since the epoch); 0 seconds is none,
     * and an object created NotRemovable (put without 0x80) never times out.
     */
    static void restartTimeout(Obj o, long from) {
        o.expiresAt = o.timeoutSeconds == 0 || (o.flags & 0x80) == 0 ? Long.MAX_VALUE : from + o.timeoutSeconds * 1000L;
    }

    /**
     * Removes the object and, with cause DEPENDENCY, every object that names it as a parent.
     */
    public synchronized void remove(Obj o, int cause) {
        if (objects.remove(o.key) != o) {
            return;
        }
        for (RemovalListener l : listeners) {
            l.removed(o, cause);
        }
        removeDependents(o);
    }

    /**
     * Removes, with cause DEPENDENCY, every object that names this one as a parent: when it is
     * removed and when it is updated.
     */
    synchronized void removeDependents(Obj o) {
        Predicate<Obj> hook = onDependency;
        for (Obj child : dependents(o)) {
            if (hook == null || !hook.test(child)) {
                remove(child, DEPENDENCY);
            }
        }
    }

    /**
     * The objects that name this one as a parent.
     */
    synchronized List<Obj> dependents(Obj o) {
        List<Obj> found = new ArrayList<Obj>();
        for (Obj child : objects.values()) {
            if (Arrays.asList(child.parents).contains(o.key)) {
                found.add(child);
            }
        }
        return found;
    }

    /**
     * Removes the objects of one app id, or of all app ids for -1.
     */
    synchronized void clear(int appId) {
        for (Obj o : all()) {
            if (appId == -1 || o.key.getAppId() == appId) {
                remove(o, CLEARED);
            }
        }
    }

    private boolean expireIfDue(Obj o) {
        if (o.expiresAt > System.currentTimeMillis() || objects.get(o.key) != o) {
            return false;
        }
        Predicate<Obj> hook = onExpire;
        if (hook != null && hook.test(o)) {
            return false;
        }
        remove(o, EXPIRED);
        return true;
    }
}
