/*
 * Pairs an Event with a one-shot latch of count one. A thread calling await blocks until some
 * thread calls countDown, and later awaits return at once. Exceptions are collected with
 * addException.
 */
package com.gallenia.soss.client;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EventWrapper {
    private Event _event;
    private CountDownLatch _doneSignal;
    private List<Exception> _exceptions;

    public EventWrapper(Event e) {
        _event = e;
        _doneSignal = new CountDownLatch(1);
    }

    public Event getEvent() {
        return _event;
    }

    public void countDown()
    {
        _doneSignal.countDown();
    }

    public void await() throws InterruptedException
    {
        _doneSignal.await();
    }

    public void addException(Exception e)
    {
        // The list is created on the first exception, so getExceptions returns null when none were
        // added.
        if (_exceptions == null)
            _exceptions = new LinkedList<Exception>();
        _exceptions.add(e);
    }

    public List<Exception> getExceptions()
    {
        return _exceptions;
    }
}
