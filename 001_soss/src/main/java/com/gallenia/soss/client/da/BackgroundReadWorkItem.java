/*
 * Defers building a background read until a scheduler thread picks the item up, and uses the
 * entry's in-progress counter to drop a refresh when one is already running for the same entry.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.messaging.messages.ReadObjectRequest;

import java.util.concurrent.Callable;

class BackgroundReadWorkItem implements BackgroundWorkItem {

  private ClientCache _clientCache;
  private CacheEntry _cacheEntry;
  private CustomSerializer _serializer;
  private ReadObjectRequest _request;

  BackgroundReadWorkItem(ClientCache cc, CacheEntry ce, CustomSerializer cs, ReadObjectRequest request) {
    _clientCache = cc;
    _cacheEntry = ce;
    _serializer = cs;
    _request = request;
  }

  @Override
  public Callable<Integer> createTask() {
    // The count includes this call's own increment, so 2 means another refresh holds the entry:
    // the increment is undone and null is returned. At 1 the increment is kept, and the observer's
    // markDone releases it later.
    if (_cacheEntry.refreshInProgress() > 1) {
      _cacheEntry.markDone();
      return null;
    }

    BackgroundObserver obs = new com.gallenia.soss.client.da.BackgroundObserver(_clientCache, _cacheEntry, _serializer);
    BackgroundReader reader = new BackgroundReader(_request);
    reader.addObserver(obs);
    return reader;
  }
}
