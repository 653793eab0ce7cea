/*
 * Holds one cached object with its key, version and approximate size, plus the two links
 * ClientCache uses to thread entries into its recently-used list; the links are package-visible so
 * the cache can relink them directly.
 */
package com.gallenia.soss.client;

class CacheEntry {
    CacheEntry lruNext;
    CacheEntry lruPrevious;

    private int _objectSize;
    private int _objectVersion;
    private StateServerKey _cacheKey;
    private Object _cachedObject;

    CacheEntry(StateServerKey cacheKey, Object cachedObject, int objectVersion, int objectSize) {
        _cacheKey = cacheKey;
        _cachedObject = cachedObject;
        _objectVersion = objectVersion;
        _objectSize = objectSize;

    }

    Object getCachedObject() {
        return _cachedObject;
    }

    StateServerKey getCacheKey() {
        return _cacheKey;
    }

    int getObjectSize() {
        return _objectSize;
    }

    int getObjectVersion() {
        return _objectVersion;
    }
}
