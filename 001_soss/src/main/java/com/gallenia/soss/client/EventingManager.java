package com.gallenia.soss.client;

import com.gallenia.soss.client.messaging.AppEventRegistrar;
import com.gallenia.soss.client.messaging.EventDispatcher;
import com.gallenia.soss.client.messaging.EventNotificationChannel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Single process-wide instance. Event notifications start only once at least one app id is
 * registered and at least one listener is added, whichever comes second.
 */
class EventingManager {
    private static EventingManager instance = new EventingManager();

    static EventingManager getEventingManager() {
        return instance;
    }

    private boolean registeringAsEventDispatcher = false;
    private AppEventRegistrar eventRegistrar = null;

    //Keep track of what the user needs handled
    private Set<Integer> registeredAppIds = new HashSet<Integer>(13);
    /**
     * Copy-on-write lets dispatch iterate listeners while others are added or removed without
     * locking.
     */
    private Set<ObjectExpirationListener> objectExpirationListeners = new CopyOnWriteArraySet<ObjectExpirationListener>();
    private EventDispatcher _eventDispatcher = new EventDispatcherImpl();

    private EventingManager() {
    }

    /**
     * Only the first registration of an id reaches the server; repeats do nothing.
     */
    void register(int appId) throws StateServerException {
        boolean needsPropagation = false;
        synchronized (registeredAppIds) {
            if (registeredAppIds.add(appId)) {
                needsPropagation = true;
            }
        }


        //If we need propagation
        if (needsPropagation) {
            //If the propagator hasn't been initiated
            if (eventRegistrar == null) {
                //Then start event notifications if there's a listener listening
                if (objectExpirationListeners.size() > 0)
                    startEventNotifications();
                //Else, we've got nothing to do. Eventing will start when a listener gets added
            } else {//else eventing has already been setup. Need to add an app id
                eventRegistrar.startAppEventHandling(appId);
            }

        }
    }


    /**
     * If eventing never started, the id is only dropped from the local set.
     */
    void unregister(int appId) throws StateServerException {
        boolean isRegistered = false;
        synchronized (registeredAppIds) {
            if (registeredAppIds.remove(appId)) {
                isRegistered = true;
            }
        }

        if (isRegistered && eventRegistrar != null) {
            //Then stop getting events for this ID
            eventRegistrar.stopAppEventHandling(appId);
        }
    }

    /**
     * Ids are copied and cleared under the lock; the calls to the registrar happen outside it.
     */
    void unregisterAll() throws StateServerException {
        Integer[] appIds;
        synchronized (registeredAppIds) {
            appIds = new Integer[registeredAppIds.size()];
            registeredAppIds.toArray(appIds);
            registeredAppIds.clear();
        }
        //Nothing to stop if eventing was never set up
        if (eventRegistrar != null)
            for (int appId : appIds)
                eventRegistrar.stopAppEventHandling(appId);
    }

    void addListener(ObjectExpirationListener listener) throws StateServerException {
        //If we have a new listener, and we don't have eventing set up yet
        if (objectExpirationListeners.add(listener) && eventRegistrar == null) {
            boolean hasAppIds;
            synchronized (registeredAppIds) {
                hasAppIds = registeredAppIds.size() > 0;
            }
            //If we have registered appIDs
            if (hasAppIds) {
                //Then set up the event registration
                startEventNotifications();
            }

        }
    }

    /**
     * The flag stops a second thread from starting the channel while a start is in progress; that
     * caller just returns. The registrar field is set in finally. On failure it stays null and the
     * flag is cleared, so a later call can try again.
     */
    private void startEventNotifications() throws StateServerException {
        AppEventRegistrar eventRegistrar = null;
        synchronized (this) {
            if (this.eventRegistrar != null || registeringAsEventDispatcher)
                return;

            registeringAsEventDispatcher = true;
        }
        try {
            eventRegistrar = EventNotificationChannel.getInstance().startEventNotifications(_eventDispatcher);
        } finally {
            synchronized (this) {
                registeringAsEventDispatcher = false;
                this.eventRegistrar = eventRegistrar;
            }
        }

        // Once the channel is up, every id registered so far is sent to it.
        Integer[] appIds;
        synchronized (registeredAppIds) {
            appIds = new Integer[registeredAppIds.size()];
            registeredAppIds.toArray(appIds);
        }

        for (int appId : appIds)
            eventRegistrar.startAppEventHandling(appId);
    }

    /**
     * Removing the last listener leaves event notifications running.
     */
    void removeListener(ObjectExpirationListener listener) {
        objectExpirationListeners.remove(listener);
    }

    private class EventDispatcherImpl implements EventDispatcher {
        /**
         * One args object is shared by all listeners, and the disposition read from it after the
         * loop is returned. A throwing listener does not stop the rest.
         */
        public ObjectDisposition objectRemoved(StateServerKey key, StateServerEventCode eventCode) {
            ObjectExpiredEventArgs e = new ObjectExpiredEventArgs(key, eventCode);
            for (ObjectExpirationListener listener : objectExpirationListeners) {
                try {
                    listener.objectExpired(e);
                } catch (Throwable t) {
                    //Catch all exceptions. If a listener throws,
                    //the remaining listeners still get notified.
                }
            }
            return e.getObjectDisposition();
        }
    }
}
