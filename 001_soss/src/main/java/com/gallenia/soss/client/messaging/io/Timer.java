package com.gallenia.soss.client.messaging.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@code Timer} class times {@link Timeable} objects. Clients must
 * request a timer using the {@link #getInstance} method; one instance
 * exists per timer interval, so subsequent requests for the same
 * interval will return the same instance of the {@code Timer}.
 * The timer time granularity is .25 seconds. An interval of 0 will cause
 * the {@code Timer} to never expire.
 */
class Timer implements Runnable {
    private static final boolean _enableTraceLogging = false;

    /**
     * One epoch is 250 ms; intervals are converted to epochs, e.g. 30 s gives 120 epochs.
     */
    private static final int EPOCHS_PER_SECOND = 4;
    private static final int EPOCH_MILLIS = 250;

    /**
     * Timers are shared per interval; the name passed by the first caller for an interval names
     * its thread.
     */
    private static final HashMap<Integer, Timer> _timers = new HashMap<Integer, Timer>();

    /**
     * Insertion order equals expiry order because every entry in one Timer gets the same interval,
     * so the scan can stop at the first unexpired entry.
     */
    private final LinkedHashSet<Timeable> _queue;
    private final Object _lockObject;
    private final String _name;
    private final int _intervalEpochs;
    private final Thread _thread;

    private int _currentEpoch;
    private boolean _isQueueModified;

    private final Logger _logger;

    /**
     * Returns an instance of a {@code Timer}. If the timer for the
     * given interval does not exist, it is created and started;
     * @param intervalSeconds  The interval in seconds between expirations.
     * @param nameBase  The name of the timer to create. This is part of the name of this timer's thread.
     * @return A running {@link Timer}.
     */
    public static Timer getInstance(int intervalSeconds, String nameBase) {
        
        if (intervalSeconds < 0) {
            throw new IllegalArgumentException("intervalSeconds must not be less than 0.");
        }
        if (nameBase == null) {
            throw new NullPointerException("nameBase must not be null.");
        }

        synchronized(_timers) {
            // Created and started under the lock so each interval gets exactly one Timer and one
            // thread.
            if (!_timers.containsKey(intervalSeconds)) {
                Timer newTimer = new Timer(nameBase, intervalSeconds);
                newTimer.start();
                _timers.put(intervalSeconds, newTimer);
            }
            return _timers.get(intervalSeconds);
        }
    }

    /**
     * Private constructor.
     */
    private Timer(String name, int intervalSeconds) {
        
        _queue = new LinkedHashSet<Timeable>();
        _lockObject = new Object();
        _name = name;
        _intervalEpochs = intervalSeconds * EPOCHS_PER_SECOND;
        _thread = new Thread(this);
        // Daemon, so timer threads do not keep the JVM alive.
        _thread.setDaemon(true);
        _thread.setName(_name + "Timer-" + intervalSeconds);
        _thread.setPriority(Thread.NORM_PRIORITY + 2);
        _currentEpoch = 0;
        _isQueueModified = true;
        _logger = LogManager.getLogger(getClass());
    }

    /**
     * Indicates that the {@code Timer} should start its thread.
     */
    private void start() {
        // An interval of 0 never starts a thread, and startTiming and stopTiming return at once.
        if (_intervalEpochs == 0) {
            return;
        }
        _thread.start();
    }

    /**
     * Instructs the {@code Timer} to start timing the given {@link Timeable} object. If the
     * {@code Timeable} was previously being timed by this {@code Timer}, it is effectively
     * moved to the end of the {@code Timer} queue.
     * @param timeable  The {@code Timeable} to start timing.
     */
    public void startTiming(Timeable timeable) {

        if (_intervalEpochs == 0) {
            return;
        }

        synchronized (_lockObject) {
            _isQueueModified = true;
            // The thread waits on the lock only while the queue is empty, so a notify is needed
            // only when the first entry is added.
            boolean isTimerAsleep = _queue.isEmpty();
            // Removing first moves an already-timed entry to the end, keeping the queue in expiry
            // order.
            _queue.remove(timeable);
            // The extra epoch covers the partly elapsed current epoch; at epoch 10 with 120 epochs
            // it expires at 131, 30 to 30.25 s from now.
            timeable.setTimerEpoch(this, _currentEpoch + _intervalEpochs + 1);
            _queue.add(timeable);
            if (isTimerAsleep) {
                _lockObject.notify();
            }
        }
    }

    /**
     * Instructs the {@code Timer} to stop the timing of the given {@link Timeable} object.
     * @param timeable  The {@code Timeable} to stop timing.
     */
    public void stopTiming(Timeable timeable) {
        
        if (_intervalEpochs == 0) {
            return;
        }

        synchronized (_lockObject) {
            // Tells a running scan that its iterator is stale.
            _isQueueModified = true;
            _queue.remove(timeable);
        }
    }
    
    /**
     * This is the run method of the timer thread. This method is not
     * invoked directly.
     */
    @Override
    public void run() {
        
        long startTimeMillis;
        long elapsedTimeMillis;
        boolean isAsleep;
        boolean doCheck;

        while (true) {

            // verify that the timer is awake and obtain a start time
            synchronized(_lockObject) {
                isAsleep = _queue.isEmpty();
                while (isAsleep) {
                    try {
                        _lockObject.wait();
                    } catch (InterruptedException e) {
                        _logger.warn("run() Interrupted while asleep with empty queue; continuing.");
                    }
                    isAsleep = _queue.isEmpty();
                }
                startTimeMillis = System.currentTimeMillis();
            }

            // process epochs while there are entries on the queue
            while (!isAsleep) {

                // wait until it is time to check for expiration
                synchronized (_lockObject) {
                    elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
                    // Loops so that spurious wakeups, interrupts and the notify from startTiming
                    // do not shorten the epoch.
                    while (elapsedTimeMillis < (long)EPOCH_MILLIS) {
                        try {
                            _lockObject.wait((long)EPOCH_MILLIS - elapsedTimeMillis);
                        } catch (InterruptedException e) {
                            _logger.warn("run() Interrupted during epoch; continuing.");
                        }
                        elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
                    }
                    startTimeMillis = System.currentTimeMillis();

                    // time for next epoch
                    _currentEpoch++;
                    doCheck = true;
                }

                // check for and perform expirations; completions are signalled outside the lock
                while (doCheck) {
                    try {
                        Iterator<Timeable> iterator;
                        synchronized (_lockObject) {
                            _isQueueModified = false;
                            iterator = _queue.iterator();
                            doCheck = iterator.hasNext();
                        }
                        while (doCheck) {
                            final boolean isTimeComplete;
                            final Timeable timeable;
                            synchronized (_lockObject) {
                                // restart the scan if the queue changed since the iterator was obtained
                                if (_isQueueModified) {
                                    break;
                                }
                                timeable = iterator.next();
                                // Exact equality works because the epoch advances by one and the
                                // queue is scanned every epoch.
                                isTimeComplete = timeable.getTimerEpoch(this) == _currentEpoch;
                                if (isTimeComplete) {
                                    iterator.remove();
                                    doCheck = iterator.hasNext();
                                } else {
                                    doCheck = false;
                                }
                            }

                            if (isTimeComplete) {
                                // Completion runs outside the lock so a callback that starts or
                                // stops timing cannot block other threads on this lock.
                                timeable.setTimerCompletion(this);
                            }
                        }
                    } catch (Throwable e) {
                        // An exception from a completion callback is logged and the scan is
                        // repeated; the loop keeps running.
                        _logger.error("run() Encounted unexpected problem; retrying. Cause:", e);
                    }
                }

                // Since the session timeout handlers will likely add and remove from the timing queue,
                // we will only go to sleep if the time queue is empty.
                synchronized (_lockObject) {
                    // The handlers may have re-queued entries, so the thread sleeps only once the
                    // queue is actually empty.
                    isAsleep = _queue.isEmpty();
                }
            }
        }
    }
}
