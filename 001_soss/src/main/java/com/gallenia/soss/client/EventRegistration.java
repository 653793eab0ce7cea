/*
 * Routes server expiration events to named caches and counts why a given app id needs those
 * events. At class load, one shared listener is added to DataAccessor. For each event it looks up
 * the NamedCache by key and ignores events whose app id does not match. Refresh-ahead,
 * write-behind and erase-behind codes go to the cache's async handlers. Other codes go to that
 * cache's expiration listeners, and the disposition they leave is copied back onto the event. Each
 * instance calls registerForEvents on its first reason and unregisterForEvents once the last
 * reason is removed.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectExpirationListener;
import com.gallenia.soss.client.da.ObjectExpiredEventArgs;
import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerException;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EventRegistration {
    private static final Logger _logger = LogManager.getLogger(EventRegistration.class);

    /**
     * This is a set, so adding the same reason twice stores it once, and a single unregister of
     * that reason removes it.
     */
    private Set<EventRegistrationReasons> _reasons = new HashSet<EventRegistrationReasons>();
    /**
     * This is set only after registerForEvents succeeds, so a failed registration leaves it false
     * and the next register call tries again.
     */
    boolean _registered = false;
    private final Object _lock = new Object();
    enum EventRegistrationReasons {
        RegisteredEventHandlers,
        MethodInvocation,
        AsyncBackingStore
    }
    private static final ObjectExpirationListener listenerWrapper =
    new ObjectExpirationListener() {

        @Override
        public void objectExpired(ObjectExpiredEventArgs args)
        {
            try {
                NamedCache cache = CacheFactory.getCache(args.getKey());
                // Events whose app id differs from the resolved cache's app id fall through with
                // no action and no log.
                if (args.getAppId() == cache.getAppId()) {
                    StateServerEventCode eventCode = args.getEventCode();
                    if (eventCode == StateServerEventCode.RefreshAhead) {
                        cache.asyncRefreshAhead(args);
                    }
                    else if (eventCode == StateServerEventCode.WriteBehind) {
                        cache.asyncWriteBehind(args);
                    }
                    else if (eventCode == StateServerEventCode.EraseBehind) {
                        cache.asyncEraseBehind(args);
                    }
                    else {
                        NamedCacheObjectExpiredEventArgs ncargs = new NamedCacheObjectExpiredEventArgs(args.getKey(),args.getAppId(),eventCode);
                        Set<NamedCacheObjectExpirationListener> snapshot;
                        // The listener set is copied under the same lock that addListener and
                        // removeListener hold. Listeners can then be added or removed during
                        // delivery without disturbing this loop, and the lock is not held while
                        // listeners run.
                        synchronized (cache._events._lock) {
                            snapshot = new HashSet<NamedCacheObjectExpirationListener>(cache._events.listeners);
                        }
                        for (NamedCacheObjectExpirationListener listener:snapshot)
                        {
                            try {
                                listener.objectExpired(ncargs);
                            } catch (RuntimeException e) {
                                _logger.warn("Exception in event listener",e);
                            }
                        }
                        args.setObjectDisposition(ncargs.getObjectDisposition().value());

                    }
                }
            }
            catch (NamedCacheException e) {
                _logger.warn("Exception while handling an event",e);
            }
        }
    };

    static {
        // If adding the listener fails, the error is only logged and the class still loads, but
        // listenerWrapper then receives no events.
        try {
            DataAccessor.addListener(listenerWrapper);
        } catch (StateServerException e) {
            _logger.error("Cannot register listener wrapper", NamedCacheException.getException("ScaleOut StateServer thrown an exception.",e));
        }
    }

    private final int appId;
    EventRegistration(int appId){
        this.appId = appId;
    }
    void register(EventRegistrationReasons reason) throws NamedCacheException {
        synchronized (_lock){
            if (!_registered){
                try {
                    DataAccessor.registerForEvents(appId);
                } catch (StateServerException e) {
                    throw new NamedCacheException("Error while registering for events",e);
                }
                _registered = true;

            }
            _reasons.add(reason);
        }
    }
    /**
     * Removing a reason that is not present still reaches the check below. The server is
     * unregistered only while registered and once no reason is left.
     */
    void unregister(EventRegistrationReasons reason) throws NamedCacheException {
        synchronized (_lock) {
            _reasons.remove(reason);
            if (_registered && _reasons.size() == 0) {
                try {
                    DataAccessor.unregisterForEvents(appId);
                } catch (StateServerException e) {
                    throw new NamedCacheException("Error while unregistering for events", e);
                }
                _registered = false;
            }
        }

    }

    private Set<NamedCacheObjectExpirationListener> listeners = new HashSet<NamedCacheObjectExpirationListener>();
    void addListener(NamedCacheObjectExpirationListener e) throws NamedCacheException {
        synchronized (_lock){
            listeners.add(e);
            // register locks _lock again inside this block, which Java's reentrant monitors allow.
            register(EventRegistrationReasons.RegisteredEventHandlers);
        }
    }

    void removeListener(NamedCacheObjectExpirationListener e) throws NamedCacheException {
        synchronized (_lock) {
            listeners.remove(e);
            // Only removing the last listener gives up the RegisteredEventHandlers reason; other
            // reasons can still keep the registration alive.
            if (listeners.size() == 0){
                unregister(EventRegistrationReasons.RegisteredEventHandlers);
            }
        }
    }
}
