// Stand-in for the store server: the client's event jobs (expiration, dependency, backing store) against the stand-in.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.BackingStore;
import com.gallenia.soss.client.BackingStoreAsyncPolicy;
import com.gallenia.soss.client.BackingStorePolicy;
import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.GeoServerReadMode;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.NamedCacheObjectExpiredEventArgs.NamedCacheObjectDisposition;
import com.gallenia.soss.client.ReadLockingMode;
import com.gallenia.soss.client.ReadOptions;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.pmi.GridAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.*;

public class EventsTest extends StandIn {

    /**
     * Waits up to 10 s for the condition.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void expirationAndDependencyEventsKeepOrRemoveObjectsAsTheListenerSays() throws Exception {
        NamedCache cache = CacheFactory.getCache("expiring", true);
        List<String> seen = new CopyOnWriteArrayList<String>();
        cache.addListener(args -> {
            try {
                // the object is still readable while its event is handled
                Object value = args.getNamedCache().retrieve(args.getCachedObjectId(), false);
                seen.add(args.getNamedCacheEventCode() + " " + value);
                args.setObjectDisposition("keep".equals(value) ? NamedCacheObjectDisposition.Save : NamedCacheObjectDisposition.Remove);
            } catch (NamedCacheException e) {
                throw new IllegalStateException(e);
            }
        });
        // a listener that throws stops neither the other listener nor its decision
        cache.addListener(args -> {
            throw new IllegalStateException("listener failed");
        });
        cache.insert("a", "keep", new CreatePolicy(TimeSpan.fromSeconds(1)), false, false);
        cache.insert("b", "drop", new CreatePolicy(TimeSpan.fromSeconds(1)), false, false);
        cache.put("p", "parent");
        CreatePolicy child = new CreatePolicy();
        child.setParents(Arrays.asList("p"));
        cache.insert("c", "keep", child, false, false);
        cache.insert("d", "drop", child, false, false);
        cache.remove("p");
        await(() -> seen.containsAll(Arrays.asList("ObjectTimeout keep", "ObjectTimeout drop", "Dependency keep", "Dependency drop")));
        await(() -> cache.get("b") == null && cache.get("d") == null);
        assertEquals(Arrays.asList("keep", "keep"), Arrays.asList(cache.get("a"), cache.get("c")));
    }

    @Test
    public void backingStoreIsReadWrittenAndErasedThroughAndBehind() throws Exception {
        NamedCache cache = CacheFactory.getCache("stored");
        Map<CachedObjectId, Object> db = new ConcurrentHashMap<CachedObjectId, Object>();
        CreatePolicy policy = new CreatePolicy();
        AtomicInteger loads = new AtomicInteger();
        BackingStore store = new BackingStore() {
            @SuppressWarnings("unchecked")
            public <T> T load(CachedObjectId<T> id) {
                loads.incrementAndGet();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return (T) db.get(id);
            }

            public <T> void store(CachedObjectId<T> id, T obj) {
                db.put(id, obj);
            }

            public void erase(CachedObjectId id) {
                db.remove(id);
            }

            public CreatePolicy getCreatePolicy(CachedObjectId id) {
                return policy;
            }
        };
        cache.setBackingStoreAdapter(store, new BackingStorePolicy(true, true, false));
        // read-through: a second reader gets the pending answer and retries until the first stored the load
        db.put(cache.createKey("r"), "loaded");
        Future<Object> other = Executors.newSingleThreadExecutor().submit(() -> cache.retrieve("r", false));
        assertEquals("loaded", cache.retrieve("r", false));
        assertEquals("loaded", other.get());
        assertEquals(1, loads.get());
        assertNull(cache.retrieve("missing", false));
        assertEquals("made", cache.retrieve("h", new ReadOptions(ReadLockingMode.NoLockOnRead, GeoServerReadMode.None, (id, arg) -> "made", null, policy)));
        // write-behind stores an interval after the put, erase-behind follows a remove
        CreatePolicy behind = new CreatePolicy();
        behind.setBackingStoreAsyncPolicy(BackingStoreAsyncPolicy.WriteBehind);
        behind.setBackingStoreInterval(TimeSpan.fromSeconds(1));
        cache.insert("w", "written", behind, false, false);
        await(() -> "written".equals(db.get(cache.createKey("w"))));
        cache.remove("w");
        await(() -> !db.containsKey(cache.createKey("w")));
        // refresh-ahead reloads the object from the store every interval
        behind.setBackingStoreAsyncPolicy(BackingStoreAsyncPolicy.RefreshAhead);
        cache.insert("f", "old", behind, false, false);
        db.put(cache.createKey("f"), "new");
        await(() -> "new".equals(cache.get("f")));
        // write-through
        cache.setBackingStoreAdapter(store, new BackingStorePolicy(true, true, true));
        cache.put("t", "through");
        assertEquals("through", db.get(cache.createKey("t")));
        cache.remove("t");
        assertFalse(db.containsKey(cache.createKey("t")));
    }

    /**
     * Startup action: a client with write-through on and no adapter of its own puts "t", and puts
     * and removes "u", in the cache "through".
     */
    public static class NoAdapterClient extends GridAction {
        @Override
        public int execute() {
            try {
                NamedCache cache = CacheFactory.getCache("through");
                cache.setBackingStoreAdapter(null, new BackingStorePolicy(false, false, true));
                cache.put("t", "through");
                cache.put("u", "gone");
                cache.remove("u");
                return 1;
            } catch (NamedCacheException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void writeThroughAskedOfTheStoreReachesTheBackingStoreOfAnotherClient() throws Exception {
        NamedCache cache = CacheFactory.getCache("through");
        Map<CachedObjectId, Object> db = new ConcurrentHashMap<CachedObjectId, Object>();
        Set<CachedObjectId> erased = ConcurrentHashMap.newKeySet();
        cache.setBackingStoreAdapter(new BackingStore() {
            public <T> T load(CachedObjectId<T> id) {
                return null;
            }

            public <T> void store(CachedObjectId<T> id, T obj) {
                db.put(id, obj);
            }

            public void erase(CachedObjectId id) {
                erased.add(id);
            }

            public CreatePolicy getCreatePolicy(CachedObjectId id) {
                return null;
            }
        }, new BackingStorePolicy(true, false, false));
        new InvocationGridBuilder("through").addClass(EventsTest.class).addStartupAction(new NoAdapterClient()).load();
        await(() -> "through".equals(db.get(cache.createKey("t"))) && erased.contains(cache.createKey("u")));
    }
}
