package com.gallenia.soss.client.da;

import java.util.concurrent.atomic.AtomicInteger;

class CacheEntry {

  //The actual value in cache
  Object _cachedObject;
  //Key of the cached object
  private StateServerKey _cacheKey;
  //Cached object size
  private int _objectSize;
  //Cached object version
  private int _objectVersion;
  //Used to count how many in progress refresh cycles are currently happening.
  private AtomicInteger _inProgress = new AtomicInteger(0);
  //our timestamp entry to compare to when using a coherency interval.
  private long _timestamp;

  CacheEntry(StateServerKey key, Object cachedObject, int objectVersion, int objectSize) {
    _cacheKey = key;
    _cachedObject = cachedObject;
    _objectVersion = objectVersion;
    _objectSize = objectSize;
    // Age counts from creation. ClientCache.add makes a new entry, which restarts the age.
    _timestamp = System.currentTimeMillis();
  }

  Object getCachedObject() {
    return _cachedObject;
  }

  StateServerKey getCacheKey(){
    return _cacheKey;
  }

  int getObjectSize() {
    return _objectSize;
  }

  int getObjectVersion() {
    return _objectVersion;
  }

  /**
   * Valid only while the entry's age is below the interval. For example, with an interval of 5000
   * ms, an entry 3000 ms old is valid. An interval of zero or less is never valid.
   */
  boolean checkValid(long coherencyInterval) {
    if (coherencyInterval > 0) {
      return (System.currentTimeMillis() - _timestamp) < coherencyInterval;
    } else {
      return false;
    }
  }

  //Adds 1 to the current value in the AtomicInt and returns the current value.
  int refreshInProgress() {
    return _inProgress.incrementAndGet();
  }

  //Subtracts 1 from the current value in the AtomicInt and returns the current value.
  int markDone() {
    return _inProgress.decrementAndGet();
  }
}
