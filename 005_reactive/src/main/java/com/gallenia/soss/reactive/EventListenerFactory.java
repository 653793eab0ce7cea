/*
 * Keeps one listener per cache name and hands it out on request. Each listener wraps a Pipeline
 * and subscribes observers to the pipeline's observable. It records each subscription's Disposable
 * under its id, so removing that id can cancel it. Starting a listener spawns a daemon thread that
 * only waits on the listener's monitor until stopListening notifies it; that thread delivers no
 * events itself.
 */
package com.gallenia.soss.reactive;

import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCacheException;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EventListenerFactory {
    static ConcurrentHashMap<String, EventListenerImpl> factory = new ConcurrentHashMap<String, EventListenerImpl>();
    /**
     * Synchronized so two callers asking for a new name at once get the same instance, since the
     * check and the put are separate steps. If the constructor throws NamedCacheException, nothing
     * is stored for that name.
     */
    public static synchronized EventListener getEventListener(String cacheName) throws NamedCacheException {
        EventListenerImpl listener;
        if(factory.containsKey(cacheName)) {
            listener = factory.get(cacheName);
        } else {
            listener = new EventListenerImpl(cacheName);
            factory.put(cacheName, listener);
        }
        return listener;
    }

    static class EventListenerImpl implements EventListener, Runnable {
        Logger _log = LogManager.getLogger(EventListener.class);

        Pipeline _pipeline;
        Observable<Event> _observable;
        ConcurrentHashMap<String, Observer<Event>> _observers;
        ConcurrentHashMap<String, Disposable> _subscriptions;
        Thread _operatingThread;
        boolean _listening;

        /**
         * Building the Pipeline connects to the named cache, so a bad name or an unreachable
         * server fails here, before the maps are created.
         */
        private EventListenerImpl(String cacheName) throws NamedCacheException {
            Logger _log = LogManager.getLogger(EventListener.class);
            _log.info("Establishing EventListener for: " + cacheName);
            _pipeline = new Pipeline(cacheName);
            _observers = new ConcurrentHashMap<>();
            _subscriptions = new ConcurrentHashMap<>();
            _log.info("EventListener established for: " + cacheName);
        }

        /**
         * Parks the thread on this object's monitor until stopListening calls notify; an interrupt
         * instead ends the thread with a RuntimeException wrapping InvokeException.
         */
        @Override
        public void run() {
            _log.info("Beginning eventListener");
            try {
                synchronized(this) {
                    this.wait();
                }
            } catch (InterruptedException ie) {
                //must wrap these.
                throw new RuntimeException(new InvokeException(ie));
            }
        }

        @Override
        public void startListening() {
            // The guard means repeated starts, such as the one after every grid action, create
            // only one thread while listening.
            if(!this.listening()) {
                _listening = true;
                _operatingThread = new Thread(this);
                // Daemon, so the waiting thread does not keep the JVM alive.
                _operatingThread.setDaemon(true);
                _operatingThread.start();
            }
        }

        @Override
        public void stopListening() {
            if(this.listening()) {
                synchronized(this) {
                    this.notify();
                }
                _listening = false;
            }
        }

        @Override
        public boolean listening() {
            return _listening;
        }

        @Override
        public void addObserver(String subId, Observer<Event> observer) {
            _log.info("Adding observer: " +subId + ".");
            // The observable is fetched on the first add; later calls to getObservable return the
            // same instance.
            if(_observable == null) {
                _observable = _pipeline.getObservable();
            }
            // An existing entry for subId is kept, with its subscription; the subscribe below runs
            // either way.
            _observers.putIfAbsent(subId, observer);
            // doOnSubscribe captures the Disposable handed to the observer, so removeObserver can
            // later dispose it by id.
            _observable.doOnSubscribe(d -> _subscriptions.putIfAbsent(subId, d)).subscribe(observer);
        }

        @Override
        public void removeObserver(String subId) {
            if(_observable == null) {
                _log.info("Observable not established; observer: " + subId + " not removed.");
                return;
            }
            if(_observers != null && _observers.containsKey(subId)) {
                _log.info("Removing observer: " + subId + ".");
                _observers.remove(subId);
                // Disposing cancels the subscription, which takes it off the publisher and signals
                // completion to the observer itself.
                _subscriptions.remove(subId).dispose();
            } else {
                _log.info("Observer: " + subId + " not removed; it did not exist.");
            }
        }
    }
}
