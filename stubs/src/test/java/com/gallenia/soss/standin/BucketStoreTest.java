// Stand-in for the store server: the hServer bucket store and named-cache partition reads through the client library.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.hserver.interop.BucketId;
import com.gallenia.soss.hserver.interop.BucketStore;
import com.gallenia.soss.hserver.interop.BucketStoreFactory;
import com.gallenia.soss.hserver.interop.Image;
import com.gallenia.soss.hserver.interop.ObjectReader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class BucketStoreTest extends StandIn {

    static class NamedImage extends Image<Object, Object, String> {
        NamedImage(String id) {
            imageIdString = id;
        }

        @Override
        public boolean checkCurrent(Object job, Object dfs) {
            return true;
        }

        @Override
        public void initializeImageIDString(Object job, Object dfs) {
        }
    }

    @Test
    public void bucketsKeepTheirObjectsInIndexOrderUntilCleared() throws Exception {
        BucketStore store = BucketStoreFactory.getBucketStore("image-one");
        BucketId a = store.getNextLocalBucketId(), b = store.getNextLocalBucketId();
        assertNotEquals(a.getBucketNumber(), b.getBucketNumber());
        for (int i = 4; i >= 0; i--) {
            store.putObject(a, i, new byte[]{(byte) i, 0}, 1);
            store.putObject(b, i, new byte[]{(byte) (10 + i)}, 1);
        }
        ObjectReader reader = BucketStore.getObjectReader(4);
        List<StateServerKey> keys = store.getBucketContents(a);
        assertEquals(5, keys.size());
        for (int i = 0; i < keys.size(); i++) {
            reader.read(keys.get(i));
            assertEquals(1, reader.getLength());
            assertEquals(i, reader.getBuffer()[0]);
        }
        store.writeImage(new NamedImage("first"), false);
        assertEquals("first", store.getImage(true).getImageIdString());
        store.writeImage(new NamedImage("second"), true);
        assertEquals("second", store.getImage(false).getImageIdString());
        store.getImage(true);
        store.unlockImage();
        store.writeImage(new NamedImage("third"), false);
        assertEquals("third", store.getImage(false).getImageIdString());
        store.clearBucket(a);
        assertEquals(0, store.getBucketContents(a).size());
        assertEquals(5, store.getBucketContents(b).size());
        store.removeImage();
        assertNull(store.getImage(false));
        assertEquals(0, store.getBucketContents(b).size());
    }

    @Test
    public void namedCacheKeysAreReadPartitionByPartition() throws Exception {
        NamedCache cache = CacheFactory.getCache("bucketized");
        Set<StateServerKey> stored = new HashSet<StateServerKey>();
        for (int i = 0; i < 50; i++) {
            cache.put("n" + i, i);
            stored.add(cache.createKey("n" + i).getKey());
        }
        Set<StateServerKey> read = new HashSet<StateServerKey>();
        for (BucketId id : BucketStore.bucketizeNamedCache(cache.createKey("n0").getKey().getAppId())) {
            read.addAll(BucketStore.getNamedCacheBucketContents(id));
        }
        assertEquals(stored, read);
    }
}
