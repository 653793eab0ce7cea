// Stand-in for the store server: the client's cache jobs, run through its public API against the stand-in.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ExtendedObjectMetadata;
import com.gallenia.soss.client.GeoServerReadMode;
import com.gallenia.soss.client.IndexValue;
import com.gallenia.soss.client.LoginManager;
import com.gallenia.soss.client.LogoutScope;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheNoActiveRemoteStoreException;
import com.gallenia.soss.client.NamedCacheObjectAlreadyExistsException;
import com.gallenia.soss.client.NamedCacheObjectNotFoundException;
import com.gallenia.soss.client.NamedCacheOptimisticLockException;
import com.gallenia.soss.client.NamedCacheSecurityException;
import com.gallenia.soss.client.NotifyCoherencyPolicy;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.ObjectPreemptionPriority;
import com.gallenia.soss.client.OptimisticConcurrencyVersionHolder;
import com.gallenia.soss.client.PollingCoherencyPolicy;
import com.gallenia.soss.client.ReadLockingMode;
import com.gallenia.soss.client.ReadOptions;
import com.gallenia.soss.client.RemoteStore;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.UpdateLockingMode;
import com.gallenia.soss.client.UpdateOptions;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectLockedException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.util.BitConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.*;

public class NamedCacheTest extends StandIn {

    static class Doc implements Serializable, OptimisticConcurrencyVersionHolder {
        String text;

        Doc(String text) {
            this.text = text;
        }
    }

    @Test
    public void opensCacheByNameThroughTheNameObject() throws Exception {
        NamedCache cache = CacheFactory.getCache("Orders");
        cache.put("o", 1);
        int appId = BitConverter.hashAppName("orders");
        assertEquals("Orders", new String(new DataAccessor(new StateServerKey(0x30000001, new int[]{appId, appId, appId, appId}, null), false).read(), "US-ASCII"));
        assertEquals(1, new DataAccessor(cache.createKey("o").getKey(), false).readObject());
    }

    @Test
    public void storesReadsUpdatesAndRemovesByEveryKeyType() throws Exception {
        NamedCache cache = CacheFactory.getCache("crud");
        CachedObjectId<String> id = cache.createKey("id");
        UUID uuid = UUID.randomUUID();
        cache.put(id, "a");
        cache.add("s", "b");
        cache.insert(new byte[]{1, 2}, "c", new CreatePolicy(), false, false);
        cache.put(uuid, "d");
        cache.update(uuid, "e", false);
        assertEquals(Arrays.asList("a", "b", "c", "e"), Arrays.asList(cache.get(id), cache.retrieve("s", false), cache.get(new byte[]{1, 2}), cache.get(uuid)));
        cache.remove("s");
        assertFalse(cache.contains("s"));
        assertNull(cache.get("s"));
        assertTrue(cache.contains(uuid));
        cache.clear();
        assertFalse(cache.contains(uuid) || cache.contains(id));
    }

    @Test
    public void insertOfAnExistingAndUpdateOfAMissingObjectFail() throws Exception {
        NamedCache cache = CacheFactory.getCache("errors");
        cache.put("x", 1);
        assertThrows(NamedCacheObjectAlreadyExistsException.class, () -> cache.insert("x", 2, new CreatePolicy(), false, false));
        assertThrows(NamedCacheObjectNotFoundException.class, () -> cache.update("missing", 2, false));
    }

    @Test
    public void lockTicketsKeepOtherAccessorsOut() throws Exception {
        StateServerKey key = new StateServerKey(7, new byte[]{9}, null);
        DataAccessor owner = new DataAccessor(key), other = new DataAccessor(key, false);
        owner.create(0, "v1");
        assertEquals("v1", owner.readObject());
        assertTrue(owner.isLocked());
        assertThrows(ObjectLockedException.class, () -> other.acquireOrUpdateLock(true));
        assertThrows(ObjectLockedException.class, () -> other.update("v2"));
        assertThrows(ObjectLockedException.class, other::delete);
        assertEquals("v1", other.readObject());
        owner.update("v2");
        other.acquireOrUpdateLock(true);
        other.releaseLock();
        assertEquals("v2", other.readObject());
    }

    @Test
    public void locksAndOptimisticUpdatesThroughTheCache() throws Exception {
        NamedCache cache = CacheFactory.getCache("locks");
        cache.put("k", "v1");
        assertEquals("v1", cache.retrieve("k", true));
        cache.update("k", "v2", true);
        cache.acquireLock("k");
        cache.releaseLock("k");
        UpdateOptions sameVersion = new UpdateOptions(UpdateLockingMode.UpdateIfSameVersion);
        Doc doc = new Doc("d1");
        cache.insert("doc", doc, new CreatePolicy(), false, false);
        cache.update("doc", doc, sameVersion);
        cache.put("doc", new Doc("d2"));
        assertThrows(NamedCacheOptimisticLockException.class, () -> cache.update("doc", doc, sameVersion));
        cache.update("doc", (Doc) cache.get("doc"), sameVersion);
    }

    @Test
    public void metadataRoundTrips() throws Exception {
        NamedCache cache = CacheFactory.getCache("meta");
        cache.insert("m", "value", new CreatePolicy(TimeSpan.fromSeconds(90), true), false, false);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.getIndexCollection().set(2, new IndexValue(42));
        cache.setMetadata("m", metadata, false);
        ExtendedObjectMetadata read = cache.getMetadata("m", false);
        assertEquals(new IndexValue(42), read.getIndexCollection().get(2));
        assertEquals(90, read.getTimeout().getSeconds());
        assertTrue(read.getAbsoluteTimeout());
        assertNull(cache.getMetadata("gone", false));
        // an index value stored as an object comes back through object stream deserialization
        cache.setAllowClientCaching(false);
        cache.put("index", new IndexValue(42));
        assertEquals(new IndexValue(42), cache.get("index"));
    }

    @Test
    public void createPolicyTimesOutAndRemovesDependents() throws Exception {
        NamedCache cache = CacheFactory.getCache("policy");
        cache.put("parent", "p");
        cache.insert("child", "c", new CreatePolicy(TimeSpan.INFINITE_TIMEOUT, false, ObjectPreemptionPriority.NotRemovable, Arrays.asList("parent"), true), false, false);
        cache.insert("absolute", "a", new CreatePolicy(TimeSpan.fromSeconds(1), true), false, false);
        cache.insert("sliding", "s", new CreatePolicy(TimeSpan.fromSeconds(2)), false, false);
        cache.insert("pinned", "n", new CreatePolicy(TimeSpan.fromSeconds(2), false, ObjectPreemptionPriority.NotRemovable, null, true), false, false);
        assertEquals(ObjectPreemptionPriority.NotRemovable, cache.getMetadata("child", false).getPreemptionPriority());
        for (int i = 0; i < 3; i++) {
            Thread.sleep(500);
            assertEquals("s", cache.get("sliding"));
        }
        assertNull(cache.get("absolute"));
        cache.remove("parent");
        assertFalse(cache.contains("child"));
        Thread.sleep(2200);
        assertNull(cache.get("sliding"));
        // NotRemovable objects cannot time out
        assertEquals("n", cache.get("pinned"));
    }

    @Test
    public void bulkInsertStoresEveryEntry() throws Exception {
        NamedCache cache = CacheFactory.getCache("bulk");
        Map<String, Integer> objects = new HashMap<String, Integer>();
        for (int i = 0; i < 50; i++) {
            objects.put("b" + i, i);
        }
        cache.putAll(objects);
        cache.addAll(objects);
        assertEquals(49, cache.get("b49"));
    }

    @Test
    public void nearCacheIsSizedByTheServerAndServedOnVersionMatch() throws Exception {
        NamedCache cache = CacheFactory.getCache("near");
        cache.put("n", "one");
        assertSame(cache.get("n"), cache.get("n"));
        DataAccessor other = new DataAccessor(cache.createKey("n").getKey(), false);
        other.setAllowCaching(false);
        other.update("two");
        assertEquals("two", cache.get("n"));
        assertEquals(1000, DataAccessor.getMaxCacheKB());
        assertTrue(cache.getMetadata("n", false).getDefaultCoherencyPolicy() instanceof PollingCoherencyPolicy);
        CreatePolicy notify = new CreatePolicy();
        notify.setDefaultCoherencyPolicy(new NotifyCoherencyPolicy());
        cache.insert("notify", "x", notify, false, false);
        assertTrue(cache.getMetadata("notify", false).getDefaultCoherencyPolicy() instanceof NotifyCoherencyPolicy);
    }

    @Test
    public void readModesServeStoredObjectsLocallyAndFindNoActiveRemoteStore() throws Exception {
        NamedCache cache = CacheFactory.getCache("geo");
        cache.setRemoteStores(new ArrayList<RemoteStore>(Arrays.asList(new RemoteStore("far"))));
        cache.put("g", "here");
        assertEquals("here", cache.retrieve("g", new ReadOptions(ReadLockingMode.NoLockOnRead, GeoServerReadMode.Remote)));
        assertEquals("here", cache.retrieve("g", new ReadOptions(ReadLockingMode.LockOnRead, GeoServerReadMode.LocalThrowOnStaleData)));
        assertNull(cache.retrieve("none", new ReadOptions(ReadLockingMode.NoLockOnRead, GeoServerReadMode.LocalDoNotThrowOnStaleData)));
        // a missing object is read from a remote store, and none is active (after the client's retries)
        assertThrows(NamedCacheNoActiveRemoteStoreException.class,
                () -> cache.retrieve("none", new ReadOptions(ReadLockingMode.NoLockOnRead, GeoServerReadMode.Remote)));
    }

    @Test
    public void loginTicketIsCarriedOnLaterRequests() throws Exception {
        NamedCache cache = CacheFactory.getCache("secure");
        LoginManager.getInstance().login("secure");
        cache.put("t", 1);
        server.authTickets.clear();
        assertThrows(NamedCacheSecurityException.class, () -> cache.get("t"));
        LoginManager.getInstance().login("secure");
        assertEquals(1, cache.get("t"));
        LoginManager.getInstance().logout("secure", LogoutScope.StoreWide);
        assertEquals(1, cache.get("t"));
    }

    @Test
    public void customSerializationRoundTrips() throws Exception {
        NamedCache cache = CacheFactory.getCache("custom");
        cache.setAllowClientCaching(false);
        cache.setCustomSerialization(new CustomSerializer<String>() {
            public void serialize(OutputStream stream, String s) throws java.io.IOException {
                stream.write(s.getBytes("UTF-8"));
            }

            public String deserialize(InputStream stream) throws java.io.IOException {
                return "read:" + new java.util.Scanner(stream, "UTF-8").next();
            }
        });
        cache.put("c", "plain");
        assertEquals("read:plain", cache.get("c"));
        assertEquals("plain", new String(new DataAccessor(cache.createKey("c").getKey(), false).read(), "UTF-8"));
    }
}
