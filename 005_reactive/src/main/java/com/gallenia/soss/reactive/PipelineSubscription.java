/*
 * Links one subscriber to the publisher's shared list so it can be cancelled. request does
 * nothing, so demand is not tracked and events are pushed regardless.
 */
package com.gallenia.soss.reactive;

import com.gallenia.soss.client.Event;

import java.util.List;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class PipelineSubscription implements Subscription  {
    Subscriber<? super Event> _sub;
    /**
     * The publisher's own list is held rather than a copy, so removal here affects later
     * deliveries.
     */
    List<Subscriber<? super Event>> _subs;

    public PipelineSubscription(Subscriber<? super Event> s, List<Subscriber<? super Event>> subs) {
        this._sub = s;
        this._subs = subs;
    }

    @Override
    public void request(long n) {

    }

    /**
     * Cancelling takes the subscriber off the publisher's list and signals onComplete to it.
     */
    @Override
    public void cancel() {
        _subs.remove(_sub);
        _sub.onComplete();
    }
}
