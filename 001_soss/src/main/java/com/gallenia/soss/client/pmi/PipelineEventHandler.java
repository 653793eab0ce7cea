/*
 * Routes events for an application id to the observers registered for that id through one shared,
 * lazily created handler. Registration creates the handler under a static lock and attaches
 * observers to an Eventable kept per id. Other ids can then be aliased to an existing Eventable.
 * fireEvent looks up the Eventable and notifies its observers, and does nothing until the first
 * registration has created the handler.
 */
package com.gallenia.soss.client.pmi;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.gallenia.soss.client.EventWrapper;

import java.util.Observable;
import java.util.Observer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PipelineEventHandler{

    private static final Object LOCK = new Object();

    private static volatile PipelineEventHandler instance;

    /**
     * Several app ids can map to the same Eventable after aliasing; the concurrency level scales
     * with CPU count, for example 8 processors times 4 gives 32.
     */
    private ConcurrentLinkedHashMap<Integer, Eventable> eventables = new ConcurrentLinkedHashMap.Builder<Integer, Eventable>()
            .maximumWeightedCapacity(268435455L)
            .concurrencyLevel(Runtime.getRuntime().availableProcessors() * CONCURRENCY_FACTOR)
            .build();

    private static int CONCURRENCY_FACTOR = 4;

    private static final Logger _logger = LogManager.getLogger();

    private PipelineEventHandler(){

    }

    /**
     * Callers reach this only while holding LOCK, which keeps the check, create and put steps from
     * racing with another registration.
     */
    private void addObservable(int appId, Observer observer){
        _logger.info(String.format("Adding %d observable %s", appId, observer));
        Eventable e;
        if(!eventables.containsKey(appId)){
            _logger.info("creating new eventable...");
            e = new Eventable();
        }
        else {
            _logger.info("retrieve existing eventable...");
            e = eventables.get(appId);
        }
        _logger.info("adding observer...");
        e.addObserver(observer);
        eventables.put(appId, e);
    }

    public Eventable getEventable(int appId, EventWrapper wrapper){
        if(eventables.containsKey(appId)){
            return eventables.get(appId);
        }
        else return null;
    }

    /**
     * Aliasing does nothing when the source id has no Eventable, and never replaces a mapping the
     * target id already has.
     */
    public void addAppIdToExistingEventable(int appIdSource, int appId){
        if(eventables.containsKey(appIdSource)){
            Eventable eventable = eventables.get(appIdSource);
            if(!eventables.containsKey(appId))
                eventables.put(appId, eventable);
        }
    }

    public static void fireEvent(int appId, EventWrapper e){
        if(instance != null){
            Eventable observable = instance.getEventable(appId, e);
            // no eventable is registered for this app id
            if(observable != null){
                observable.update(e);
            }
        }
    }

    public static void addAppIdToEventable(int appIdSource, int appId){
        synchronized(LOCK){
            if(instance != null){
                instance.addAppIdToExistingEventable(appIdSource, appId);
            }
            else{
                _logger.info("instance was null...");
            }
        }
    }

    public static void enableSmiEventRegistation(int appId, Observer observer){
        synchronized (LOCK){
            if(instance == null){
                instance = new PipelineEventHandler();
            }

            instance.addObservable(appId, observer);
        }


    }

    public class Eventable extends Observable{

        /**
         * setChanged is required because Observable only notifies after it is set; holding LOCK
         * serializes delivery with registration and aliasing.
         */
        public void update(EventWrapper e){
            synchronized (LOCK){
                setChanged();
                notifyObservers(e);
            }
        }
    }
}
