/*
 * Hands out one NamedCache per application id. It creates the cache on first request and keeps it
 * in a static map guarded by a single lock. Names and the default are first turned into app ids,
 * and any StateServerException from that step is rethrown as NamedCacheException. When the client
 * configuration names a notify store for the app id, a newly created cache gets that store as its
 * remote store and its default create policy switches to notify coherency. The event overloads
 * call enableObjectExpirationEventHandling on every call with true, whether the cache is new or
 * existing.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.ClientConfiguration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CacheFactory {

    /**
     * A plain HashMap, read and written only inside the _lock block.
     */
    private static HashMap<Integer, NamedCache> _namedCachesByAppId = new HashMap<Integer, NamedCache>();

	private static final Object _lock = new Object();

    private final static Logger _logger = LogManager.getLogger(CacheFactory.class);

    private CacheFactory() {

    }

    public static NamedCache getCache() throws NamedCacheException {
        try {
            return getOrCreateNamedCache(StateServerKey.getDefaultAppId());
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("ScaleOut StateServer thrown an exception.", e);
        }
    }

    public static NamedCache getCache(String name) throws NamedCacheException {
        try {
            return getOrCreateNamedCache(StateServerKey.appNameToId(name, false));
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("ScaleOut StateServer thrown an exception.", e);
        }
    }

    public static NamedCache getCache(StateServerKey key) throws NamedCacheException {
        return getOrCreateNamedCache(key.getAppId());
    }
    
    public static NamedCache getCache(String name, boolean registerForEvents) throws NamedCacheException {
        NamedCache cache = getCache(name);
        if (registerForEvents) {
            cache.enableObjectExpirationEventHandling();
        }
        return cache;
    }

    public static NamedCache getCache(StateServerKey key, boolean registerForEvents) throws NamedCacheException {
        NamedCache cache = getCache(key);
        if (registerForEvents) {
            cache.enableObjectExpirationEventHandling();
        }
        return cache;
    }
    
    private static NamedCache getOrCreateNamedCache(int appId) throws NamedCacheException {
        synchronized (_lock) {
            NamedCache nc = _namedCachesByAppId.get(appId);
            if (nc != null) {
                return nc;
            }
            // The cache is stored and fully configured while the lock is held, so no other caller
            // can obtain it half configured.
            nc = new NamedCache(appId);
            _namedCachesByAppId.put(appId, nc);
            String storeName = ClientConfiguration.appIdRegisteredForNotify(appId);
            // A null or empty store name means the app id is not registered for notify, and the
            // cache keeps its defaults.
            if ((storeName != null) && !(storeName.isEmpty())) {
                _logger.info(String.format("Cache created with notify config: storeName: %s cache (appId): %s override: %s",
                        storeName, appId, ClientConfiguration.appIdRegisteredForNotifyOverride(appId)));
                List<RemoteStore> stores = new LinkedList<RemoteStore>();
                stores.add(new RemoteStore(storeName));
                nc.setRemoteStores(stores);
                // Read, change and write back the default policy, so the notify coherency takes
                // effect through setDefaultCreatePolicy.
                CreatePolicy policy = nc.getDefaultCreatePolicy();
                policy.setDefaultCoherencyPolicy(new NotifyCoherencyPolicy());
                nc.setDefaultCreatePolicy(policy);
            }
            return nc;
        }
    }
}
