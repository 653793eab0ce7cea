package com.gallenia.soss.client.da;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.Weigher;
import com.gallenia.soss.client.messaging.messages.GetCacheSizeReply;
import com.gallenia.soss.client.messaging.messages.GetCacheSizeRequest;

/**
 * Used to create and maintain client side cache.
 */
class ClientCache {

    private static final long UNKNOWN_MAX_CACHE_SIZE = -1;
    /**
     * For example, 8 processors give a concurrency level of 32.
     */
    private static final int CONCURRENCY_FACTOR = 4;
    /**
     * -1 means the server has not yet been asked. This field must stay declared above clientCache:
     * its initializer calls getMaxCacheSize, and otherwise it would still read 0 there.
     */
    private long _maxCacheSize = UNKNOWN_MAX_CACHE_SIZE;
    //keys are a STateServerKey, Values are the Cache entries, optimized for available processors using a Concurrent LinkedHashMap with LRU eviction policy.
    private final ConcurrentLinkedHashMap<StateServerKey, com.gallenia.soss.client.da.CacheEntry> clientCache = new ConcurrentLinkedHashMap.Builder<StateServerKey, com.gallenia.soss.client.da.CacheEntry>()
            .maximumWeightedCapacity(getMaxCacheSize()).concurrencyLevel(Runtime.getRuntime().availableProcessors() * CONCURRENCY_FACTOR).weigher(new Weigher<com.gallenia.soss.client.da.CacheEntry>() {
                // Weight is the object's byte size, so capacity bounds the total bytes cached, not
                // the entry count.
                @Override
                public int weightOf(com.gallenia.soss.client.da.CacheEntry cacheEntry) {
                    //overridden this method to make weight proportional to object size.
                    return cacheEntry.getObjectSize();
                }
            }).build();

    com.gallenia.soss.client.da.CacheEntry get(Object key) {
        return clientCache.get(key);
    }

    /**
     * Replaces any existing entry for the key with a fresh one.
     */
    void add(StateServerKey key, Object cachedObject, int objectVersion, int objectSize) {
        clientCache.put(key, new com.gallenia.soss.client.da.CacheEntry(key, cachedObject, objectVersion, objectSize));
    }

    void remove(StateServerKey key) {
        clientCache.remove(key);
    }

    /**
     * The server reports kilobytes, for example 100000 KB becomes 102400000 bytes. Any failure
     * uses 102400000 bytes, the same amount. Once set, the server is not asked again.
     */
    long getMaxCacheSize() {
        if (_maxCacheSize == UNKNOWN_MAX_CACHE_SIZE) {
            try {
                //Ask the server for the cache size, reported in kilobytes
                setMaxCacheSize(DataAccessor.getConnectionChannel().send(new GetCacheSizeRequest()).getCacheSize() * 1024);
            } catch (Exception e) {
                //Fall back to a default size when the server can't be asked
                setMaxCacheSize((long) 102400000);
            }
        }
        return _maxCacheSize;
    }

    void setMaxCacheSize(long newCacheSize) {
        this._maxCacheSize = newCacheSize;
        // clientCache is still null while its own initializer runs getMaxCacheSize.
        if (clientCache != null) {
            clientCache.setCapacity(newCacheSize);
        }
    }
}
