/*
 * Applies the reply of a background read to the client cache and then releases the cache entry's
 * in-progress count. A successful reply whose object differs from the cached one is deserialized
 * and replaces the entry, a not-found reply evicts it, and any other status leaves the cache
 * unchanged. Each path through update calls markDone exactly once, including a null reply from a
 * failed send.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.ReadObjectReply;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackgroundObserver implements Observer {

  private static final Logger _logger = LogManager.getLogger(BackgroundObserver.class);

  private ClientCache _clientCache;
  private CacheEntry _entry;
  private CustomSerializer _serializer;

  BackgroundObserver(ClientCache clientCache, CacheEntry ce, CustomSerializer cs) {
    _clientCache = clientCache;
    _entry = ce;
    _serializer = cs;
  }

  @Override
  public void update(Observable observable, Object o) {
    if (o instanceof ReadObjectReply) {
      ReadObjectReply reply = (ReadObjectReply) o;
      ReadResult result = getReadResult(reply, _entry);
      StateServerKey key = _entry.getCacheKey();
      // The result is null for any status other than success or not-found, so both branches are
      // skipped and only the release below runs.
      if (result != null && result.getStatus() == StateServerResult.Success) {
        CacheEntry cur = _clientCache.get(key);
        // CacheEntry does not override equals, so this is an identity check: if the entry was
        // replaced or evicted after the read was queued, this older reply is dropped instead of
        // overwriting newer data.
        if (!result.isCachedObjectValid() && _entry.equals(cur)) {
          byte[] bytes = result.getBytes();
          Object deserializedObject = null;
          try {
            deserializedObject = ObjectArray.deserialize(bytes, _serializer);
          } catch (IOException e) {
            _logger.error("Exception thrown while deserializing object", e);
            // This return skips the markDone at the end of update, so the count is released here
            // instead.
            _entry.markDone();
            return;
          } catch (ClassNotFoundException e) {
            _logger.error("Exception thrown while deserializing object", e);
            _entry.markDone();
            return;
          }
          // The serialized length becomes the new entry's size, which the cache uses as its
          // eviction weight.
          _clientCache.add(key, deserializedObject, result.getObjectVersion(), bytes.length);
        }
      } else if (result != null && result.getStatus() == StateServerResult.ObjectNotFound) {
        // The server no longer has the object, so the local copy is dropped.
        _clientCache.remove(_entry.getCacheKey());
      }
    }
    // Balances the increment made by refreshInProgress in BackgroundReadWorkItem.createTask, also
    // after a failed read, which BackgroundReader passes on as null.
    _entry.markDone();
  }

  /**
   * On a version match, the reply carries no usable bytes and the entry's own object and size are
   * reused. Otherwise the result wraps the reply's bytes and new version.
   */
  private ReadResult getReadResult(ReadObjectReply reply, CacheEntry ce) {
    ReadResult result;
    if (reply.getOperationStatus() == StateServerResult.Success) {
      if (reply.isObjectVersionMatch()) {
        result = new ReadResult(
            reply.getOperationStatus(),
            ce.getCachedObject(),
            reply.getObjectVersion(),
            ce.getObjectSize());

      } else {
        result = new ReadResult(
            reply.getOperationStatus(),
            reply.getBytes(),
            reply.getObjectVersion());
      }
      if (reply.isStale()) {
        result.setStale(true);
      }
    } else if (reply.getOperationStatus() == StateServerResult.ObjectNotFound) {
      // A not-found result carries a null object, with version and size both 0.
      result = new ReadResult(reply.getOperationStatus(), null, 0, 0);
    } else {
      _logger.info("Internal error: unexpected status return from read operation: " + reply.getOperationStatus());
      result = null;
    }
    return result;
  }
}
