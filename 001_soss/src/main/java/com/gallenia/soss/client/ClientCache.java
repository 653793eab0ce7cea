/*
 * Keeps objects read from the server in a map whose entries are also threaded into a doubly linked
 * list, ordered from most recently used at the head to least at the tail. Reads move an entry to
 * the head. Adds insert at the head or swap a newer version into the old entry's place. Whenever
 * the summed sizes exceed the limit, entries are dropped from the tail. The limit is fetched from
 * the server on first need, with a fixed fallback if that request fails. Map and list changes are
 * made while holding the cache's own lock.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.messaging.messages.GetCacheSizeReply;
import com.gallenia.soss.client.messaging.messages.GetCacheSizeRequest;

import java.util.HashMap;

/**
 * A Least Recently Used (LRU) cache for local storage of objects retrieved from the StateServer.
 * <p/>
 * This class is thread-safe.
 */
class ClientCache {
    /**
     * Marks that the limit has not been fetched yet; clear() resets to it, so the next add asks
     * the server again.
     */
    private static final long UNKNOWN_MAX_CACHE_SIZE = -1L;
    private HashMap<StateServerKey, CacheEntry> keyToCacheEntryMap;
    private CacheEntry lruTail;
    private CacheEntry lruHead;
    private long _maxCacheSize;
    private long currentCacheSize;

    ClientCache() {
        clear();
    }

    void clear() {
        synchronized (this) {
            keyToCacheEntryMap = new HashMap<StateServerKey, CacheEntry>(2551);
            lruTail = lruHead = null;
            currentCacheSize = 0;
            _maxCacheSize = UNKNOWN_MAX_CACHE_SIZE;
        }
    }

    CacheEntry get(Object cacheKey) {
        synchronized (this) {
            CacheEntry entry = keyToCacheEntryMap.get(cacheKey);
            if (entry == null)
                return null;
            //Update LRU
            if (entry != lruHead) {
                if (lruTail == entry) {
                    lruTail = entry.lruPrevious;
                }

                if (entry.lruPrevious != null) {
                    entry.lruPrevious.lruNext = entry.lruNext;
                }

                if (entry.lruNext != null) {
                    entry.lruNext.lruPrevious = entry.lruPrevious;
                }

                entry.lruNext = lruHead;
                entry.lruPrevious = null;
                lruHead.lruPrevious = entry;
                lruHead = entry;
            }
            return entry;
        }
    }

    private void add(CacheEntry cacheEntry) {
        synchronized (this) {
            // get also moves an existing entry to the head before it is replaced.
            CacheEntry existingCacheEntry = get(cacheEntry.getCacheKey());
            if (existingCacheEntry == null) {
                keyToCacheEntryMap.put(cacheEntry.getCacheKey(), cacheEntry);

                //Update LRU
                if (lruHead != null)
                    lruHead.lruPrevious = cacheEntry;

                cacheEntry.lruNext = lruHead;
                cacheEntry.lruPrevious = null;
                lruHead = cacheEntry;
                if (lruTail == null)
                    lruTail = cacheEntry;

                currentCacheSize += cacheEntry.getObjectSize();
            } else {
                replace(existingCacheEntry, cacheEntry);
            }
        }

    }

    /**
     * Adds an entry to the cache if the passed version is newer
     * than in the cache.
     * <p/>
     * If the object does not exist in the cache, it will be added.
     *
     * @param key         key of cached object
     * @param obj         cached object
     * @param objectVersion version of object
     * @param objectSize  approximate size of object being cached, in bytes
     */
    void add(StateServerKey key, Object obj, int objectVersion, int objectSize) {

        // An object as large as the whole limit or larger is never cached; this call may also
        // trigger the server request for the limit.
        if (objectSize >= getMaxCacheSize())
            return;

        synchronized (this) {
            CacheEntry existingCacheEntry = get(key);
            if (existingCacheEntry != null) {
                // Subtracting versions keeps the comparison right across int wrap-around: with
                // existing 2147483647 and new -2147483648 the difference is 1, so the new one
                // counts as newer. Equal or older versions leave the cache unchanged.
                if (
                        (objectVersion - existingCacheEntry.getObjectVersion()) > 0 //If new number is bigger, also when the number turned over
                        ) {
                    CacheEntry newCacheEntry = new CacheEntry(key, obj, objectVersion, objectSize);
                    replace(existingCacheEntry, newCacheEntry);
                }
            } else {
                CacheEntry newCacheEntry = new CacheEntry(key, obj, objectVersion, objectSize);
                add(newCacheEntry);
            }

            // Evicts least recently used entries until the total fits; the entry just added sits
            // at the head, so it is the last candidate.
            while (lruTail != null && currentCacheSize > getMaxCacheSize()) {
                remove(lruTail);
            }
        }
    }

    private void replace(CacheEntry existingCacheEntry, CacheEntry cacheEntry) {
        if (existingCacheEntry == cacheEntry)
            return;

        if (existingCacheEntry == null)
            throw new IllegalArgumentException("oldCacheEntry may not be null");

        if (cacheEntry == null)
            throw new IllegalArgumentException("newCacheEntry may not be null");

        if (!existingCacheEntry.getCacheKey().equals(cacheEntry.getCacheKey()))
            throw new AssertionError("Internal error: attempt to replace cache entry with different key");

        // The new entry takes over the old entry's exact place in the list, so replacing does not
        // change recency order.
        if (lruHead == existingCacheEntry) {
            cacheEntry.lruPrevious = null;
            lruHead = cacheEntry;
        } else {
            existingCacheEntry.lruPrevious.lruNext = cacheEntry;
        }

        if (lruTail == existingCacheEntry) {
            lruTail = cacheEntry;
            cacheEntry.lruNext = null;
        } else {
            existingCacheEntry.lruNext.lruPrevious = cacheEntry;
        }

        cacheEntry.lruNext = existingCacheEntry.lruNext;
        cacheEntry.lruPrevious = existingCacheEntry.lruPrevious;

        // Only the size difference between old and new entry is applied to the running total.
        currentCacheSize -= existingCacheEntry.getObjectSize();
        currentCacheSize += cacheEntry.getObjectSize();
        keyToCacheEntryMap.put(cacheEntry.getCacheKey(), cacheEntry);

        existingCacheEntry.lruNext = null;
        existingCacheEntry.lruPrevious = null;

    }

    void remove(StateServerKey cacheKey) {
        synchronized (this) {
            CacheEntry cacheEntry = get(cacheKey);
            if (cacheEntry != null)
                remove(cacheEntry);
        }
    }

    /**
     * Expects the entry to be in the list: a non-head entry must have a predecessor and a non-tail
     * entry a successor, or the relinking dereferences null.
     */
    private void remove(CacheEntry cacheEntry) {
        synchronized (this) {
            keyToCacheEntryMap.remove(cacheEntry.getCacheKey());

            //Update LRU
            if (lruHead == cacheEntry) {
                lruHead = lruHead.lruNext;
            } else {
                cacheEntry.lruPrevious.lruNext = cacheEntry.lruNext;
            }

            if (lruTail == cacheEntry) {
                lruTail = cacheEntry.lruPrevious;
            } else {
                cacheEntry.lruNext.lruPrevious = cacheEntry.lruPrevious;
            }
            currentCacheSize -= cacheEntry.getObjectSize();

            cacheEntry.lruNext = null;
            cacheEntry.lruPrevious = null;
        }
    }

    long getMaxCacheSize() {
        if (_maxCacheSize == UNKNOWN_MAX_CACHE_SIZE) {
            try {
                GetCacheSizeReply reply = (GetCacheSizeReply) DataAccessor.getConnectionChannel().send(new GetCacheSizeRequest());
                // The server's figure is multiplied by 1024; a reply of 100000 gives 102400000,
                // the same as the fallback below.
                setMaxCacheSize(1024L * reply.getCacheSize());
            } catch (Exception e) {
                // if the server can't be asked, go with a fixed default value.
                setMaxCacheSize(102400000L);
            }
        }
        return _maxCacheSize;
    }

    /**
     * Lowering the limit evicts from the tail at once, so the total does not stay above the new
     * limit.
     */
    void setMaxCacheSize(long maxCacheSize) {
        synchronized (this) {
            _maxCacheSize = maxCacheSize;
            //remove excess
            while (lruTail != null && currentCacheSize > _maxCacheSize) {
                remove(lruTail);
            }
        }
    }


}
