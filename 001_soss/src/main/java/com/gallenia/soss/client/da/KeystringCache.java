/*
 * Process-wide singleton that maps keys to their keystrings, held in an access-ordered map capped
 * at 10,000 entries and guarded by one lock. Lookups return the cached string only while local
 * caching is on. On a miss, or with caching off, get builds a derived key and reads the keystring
 * from the store.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.util.BitConverter;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KeystringCache {

    private final Object lock = new Object();
    private final static int MAX_ENTRIES = 10000;
    private static KeystringCache _instance = new KeystringCache();
    private boolean localCaching = true;

    /**
     * Access order (third constructor argument true) plus removeEldestEntry evicts the least
     * recently used entry once a put pushes the size past MAX_ENTRIES.
     */
    private Map<StateServerKey, String> cache = new LinkedHashMap<StateServerKey, String>(MAX_ENTRIES, .75F, true) {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<StateServerKey, String> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private KeystringCache() {
       
    }

    public static KeystringCache getInstance() {
        return _instance;
    }

    public void add(StateServerKey key, String keyString) {
        synchronized (lock) {
            cache.put(key, keyString);
        }
    }

    public String get(StateServerKey key) throws StateServerException {
        synchronized (lock) {
            String keystring = cache.get(key);

            // Even on a hit, turning local caching off forces the remote read.
            if (keystring != null && localCaching) {
                return keystring;
            } else {
                int appId = key.getAppId();
                //strip out the high bits of the app id then or with the application id prefix reserved for keystrings
                appId = appId & 0x0FFFFFFF;
                // Example: app id 0xA1234567 masks to 0x01234567, then ORs to 0x51234567.
                appId = appId | 0x50000000;

                StateServerKey ssk = new StateServerKey(appId, key.toByteArray(), "");
                ssk.setUseKeyHashing(key.useKeyHashing());

                DataAccessor da = new DataAccessor(ssk, false);
                // The remote read runs while the lock is held, so other add and get calls wait for
                // it, and its result is not stored in the cache.
                byte[] keyStringBytes = da.read(false);

                if (keyStringBytes == null) {
                    return null;
                } else {
                    return BitConverter.getStringFromUnicode(keyStringBytes);
                }
            }
        }
    }

    public void allowLocalKeystringCaching(boolean local) {
        this.localCaching = local;
    }

}
