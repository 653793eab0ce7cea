/*
 * Bridges events arriving through java.util.Observer update calls to Reactive Streams subscribers.
 * Events are grouped by cached object id, and each id gets one EventProcessor queue that runs on a
 * shared fixed pool. Events for the same object therefore reach subscribers in arrival order,
 * while different objects are delivered in parallel. EVENT_LOCK's write lock guards creating,
 * appending to and retiring queues, so an event is not added to a processor that has already
 * decided to exit. Each wrapper is counted down once its delivery ends.
 */
package com.gallenia.soss.reactive;

import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.EventWrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

class EventPublisher implements Publisher<Event>, Observer {
    private Logger logger = LogManager.getLogger(EventPublisher.class);
    /**
     * Null until the first subscribe; processors skip delivery while it is null.
     */
    private volatile List<Subscriber<? super Event>> _subs;
    final ReadWriteLock EVENT_LOCK = new ReentrantReadWriteLock();

    /**
     * Maps each object id to the processor now draining its events; an entry exists only while
     * that processor is queued or running.
     */
    HashMap<CachedObjectId, EventProcessor> inOrderEvents = new HashMap<>();
    private static final int DEFAULT_MIN_NUM_WORKER_THREADS = 5;
    private static ExecutorService service;

    AtomicInteger NUM_EVENTS = new AtomicInteger(0);

    public EventPublisher() {
        // At least five threads, otherwise four per processor; on an 8-core machine this gives
        // max(5, 32) = 32.
        int numThreads = Math.max(DEFAULT_MIN_NUM_WORKER_THREADS, Runtime.getRuntime().availableProcessors() * 4);
        service = Executors.newFixedThreadPool(numThreads, new ThreadFactory(){
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SMIEventPublisher");
                t.setDaemon(true);
                return t;
            }
        });
    }
    /**
     * The list is copied on each change, so processors that are delivering an event go on over
     * the subscribers they started with.
     */
    @Override
    public synchronized void subscribe(Subscriber<? super Event> s) {
        if(_subs == null) {
            _subs = new CopyOnWriteArrayList<>();
        }
        this._subs.add(s);
        s.onSubscribe(new PipelineSubscription(s, _subs));
    }

    @Override
    public void update(Observable o, Object arg) {
        EVENT_LOCK.writeLock().lock();
        EventWrapper wrapper = (EventWrapper) arg;
        Event event = wrapper.getEvent();

        EventProcessor runnable;
        // The first event for an id starts a new processor; later events for that id, while it
        // still runs, join its queue instead, which keeps per-object order.
        if (!inOrderEvents.containsKey(event.getId())) {
            runnable = new EventProcessor(event.getId());
            runnable.addEvent(wrapper);
            inOrderEvents.put(event.getId(), runnable);
            service.submit(runnable);
        } else {
            runnable = inOrderEvents.get(event.getId());
            runnable.addEvent(wrapper);
        }

        EVENT_LOCK.writeLock().unlock();
    }

    private class EventProcessor implements Callable<Integer> {
        CachedObjectId _eventId;
        Queue<EventWrapper> _eventQueue;

        public EventProcessor(CachedObjectId id) {
            _eventQueue = new LinkedList<>();
            _eventId = id;
        }
        public void addEvent(EventWrapper e) {
            _eventQueue.add(e);
        }

        @Override
        public Integer call() {
            while (true) {

                // The read lock keeps update from appending while this plain LinkedList is polled.
                EVENT_LOCK.readLock().lock();
                EventWrapper wrapper = _eventQueue.poll();
                if (wrapper == null) { //if there isn't anything in the queue, remove self from processing
                    EVENT_LOCK.readLock().unlock();
                    // On an empty queue it takes the write lock and polls again, because update
                    // may have added an event between the two locks. Only if that second poll is
                    // also empty does the processor remove its map entry and exit, so update
                    // starts a fresh one for the next event.
                    EVENT_LOCK.writeLock().lock();
                    wrapper = _eventQueue.poll(); //get any possible event.
                    if (wrapper == null) { //if we still didn't get an event, remove self and return.
                        inOrderEvents.remove(_eventId); //remove self from processing.
                        EVENT_LOCK.writeLock().unlock();
                        return 1; //return from this call
                    } else {
                        EVENT_LOCK.writeLock().unlock();
                    }
                } else {
                    EVENT_LOCK.readLock().unlock();
                }


                try {
                    Event event = wrapper.getEvent();

                    if (_subs != null) {
                        // A failure from one subscriber is recorded on the wrapper and reported to
                        // that subscriber via onError, and delivery continues to the rest.
                        for (Subscriber<? super Event> sub : _subs) {
                            try {
                                sub.onNext(event);
                            } catch (Exception e) {
                                wrapper.addException(e);
                                logger.error("Exception thrown by observer.onNext()", e);

                                try {
                                    sub.onError(e);
                                } catch (Exception nested) {
                                    logger.error("Exception thrown by observer.onError()", nested);
                                }
                            }
                        }
                    }

                } catch (Exception e) { //something went wrong while delivering the event.
                    logger.info(e.getMessage());
                    wrapper.addException(e);
                } finally {
                    // Runs once per dequeued event, even when delivery threw.
                    wrapper.countDown(); //decrement action counter.
                }
            }
        }

        @Override
        public String toString() {
            return "EventProcessor{" +
                    "eventId=" + _eventId +
                    ", pendingEvents=" + _eventQueue.size()+
                    '}';
        }
    }
}
