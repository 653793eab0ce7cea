/*
 * Maps application names to int IDs and back, keeping two concurrent maps, one keyed by ID and one
 * by lower-cased name, that share the same NameEntry objects. Registering hashes the lower-cased
 * name, claims the ID locally under the instance lock, then writes the name's bytes to the state
 * server under a key built from the ID, and undoes the local claim if that write fails. getAppName
 * answers from the local map and, unless localOnly is set, falls back to reading the stored name
 * from the server and caching it.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.PutObjectRequestBuilder;
import com.gallenia.soss.client.util.BitConverter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used to get an appID from an appname.
 */
final class AppNameManager {
  /**
   * A single entry object goes into both maps, so the two-argument removes in the rollback can
   * tell this call's entry apart from one added later.
   */
  private static class NameEntry {
    public final int appId;
    public final String appName;
    public boolean isHandlingEvents;

    public NameEntry(int appId, String appName, boolean isHandlingEvents) {
      this.appId = appId;
      this.appName = appName;
      this.isHandlingEvents = isHandlingEvents;
    }
  }

  private ConcurrentHashMap<Integer, NameEntry> _appIdToNameEntry = new ConcurrentHashMap<Integer, NameEntry>();
  private ConcurrentHashMap<String, NameEntry> _appNameToNameEntry = new ConcurrentHashMap<String, NameEntry>();

  int Sosslib_register_appname(String appName) throws StateServerException {
    if (appName == null) {
      throw new NullPointerException("appName must not be null.");
    }
    if (appName.length() > 280) {
      throw new IllegalArgumentException("appName length must be less than or equal to 280");
    }
    if (appName.length() == 0) {
      throw new IllegalArgumentException("appName must not be the empty string");
    }
    // Lower-casing before hashing gives "Orders" and "ORDERS" the same ID, while the entry keeps
    // the caller's original spelling.
    String appNameLC = appName.toLowerCase();
    int appId = BitConverter.hashAppName(appNameLC);
    NameEntry appNameEntry;
    // The lock makes the check and both puts one step with respect to other registrations and the
    // rollback, so two threads registering the same name add only one entry.
    synchronized (this) {
      appNameEntry = _appIdToNameEntry.get(appId);
      if (appNameEntry != null) {
        // The same ID with a name that differs beyond case means two names hashed alike, and the
        // later one is refused. A repeat of a known name returns early without writing to the
        // server again.
        if (!appName.equalsIgnoreCase(appNameEntry.appName)) {
          throw StatusCodes.APPNAME_INUSE.getStateServerException();
        }
        return appId;
      }
      appNameEntry = new NameEntry(appId, appName, false);
      _appIdToNameEntry.put(appId, appNameEntry);
      _appNameToNameEntry.put(appNameLC, appNameEntry);
    }
    byte[] buffer = BitConverter.getBytes(appName);
    // The ID fills all four int slots, so getAppName can rebuild this exact key from the ID alone.
    StateServerKey key = new StateServerKey(805306369, new int[]{appId, appId, appId, appId}, null);
    DataAccessor da = new DataAccessor(key);

    // The flag lets the finally block undo the local claim on any exception, checked or not, while
    // the exception still propagates.
    boolean stored = false;
    try {
      da.doPutObjectArrayRequest(new ObjectArray(buffer, 0, buffer.length),
          new PutObjectRequestBuilder<>(key).withCreatePolicy(new CreatePolicy()));
      stored = true;
    } finally {
      if (!stored) {
        synchronized (this) {
          _appIdToNameEntry.remove(appId, appNameEntry);
          _appNameToNameEntry.remove(appNameLC, appNameEntry);
        }
      }
    }
    return appId;
  }

  String getAppName(int appId, boolean localOnly) {
    String appName;
    NameEntry ne = _appIdToNameEntry.get(appId);
    if (ne != null) {
      return ne.appName;
    }
    if (localOnly) {
      return null;
    }
    try {
      StateServerKey key = new StateServerKey(805306369, new int[]{appId, appId, appId, appId}, null);
      DataAccessor da = new DataAccessor(key);
      da.setLockedWhenReading(false);
      byte[] buffer = da.read(false);
      // A missing object or a StateServerException yields null without caching anything, so a
      // later call asks the server again.
      if (buffer == null)
        return null;
      appName = BitConverter.getStringFromAscii(buffer);
    } catch (StateServerException serviceException) {
      return null;
    }
    // Both maps get the entry so that later lookups by ID or by name stay local.
    synchronized (this) {
        NameEntry appNameEntry = new NameEntry(appId, appName, false);
        _appIdToNameEntry.put(appId, appNameEntry);
        _appNameToNameEntry.put(appName.toLowerCase(), appNameEntry);
    }
    return appName;
  }
}
