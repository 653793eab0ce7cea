/*
 * Maps a StateServerKey to its keystring through one process-wide cache with least-recently-used
 * eviction. Callers store mappings with add, and get looks in the map first. On a miss, get reads
 * the mapping from the state server through DataAccessor under a derived key. Both methods share
 * one private lock.
 */
package com.gallenia.soss.client;

import java.util.LinkedHashMap;
import java.util.Map;

class KeystringCache {
    private final Object lock = new Object();
    private static final int MAX_ENTRIES = 10000;
    private static KeystringCache _instance;

    /**
     * The third constructor argument, true, orders entries by access, so removeEldestEntry drops
     * the least recently used key once the size passes 10000.
     */
    private Map<StateServerKey, String> cache = new LinkedHashMap<StateServerKey, String>(MAX_ENTRIES, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<StateServerKey, String> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private KeystringCache() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized KeystringCache getInstance() {
        if(_instance == null) {
            _instance = new KeystringCache();
        }
        return _instance;
    }
    
    public void add(StateServerKey key, String value) {
        synchronized (lock) {
            cache.put(key, value);
        }
    }

    /**
     * Returns null when the server holds no mapping. The lock stays held during the remote read,
     * so other add and get calls wait for it to finish.
     */
    public String get(StateServerKey key) throws StateServerException {
        synchronized (lock) {
            // A get on an access-ordered LinkedHashMap reorders the entries, which is why even
            // reads need the lock.
            String keystring = cache.get(key);
            if (keystring != null) {
                return keystring;
            }
            // Keystring mappings live in a companion app id derived from the key's own app id
            int keystringMappingId = key.getAppId() & 0xfffffff | 0x50000000;

            DataAccessor accessor = new DataAccessor(new StateServerKey(keystringMappingId, key.toByteArray(), ""), false);
            byte[] bytes = accessor.read(false);
            if (bytes == null) {
                return null;
            }
            keystring = new String(bytes);
            return keystring;
        }
    }
}
