package com.gallenia.soss.reactive;

import com.gallenia.soss.client.Event;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class PipelineSubscription implements Subscription  {
    Subscriber<? super Event> _sub;

    public PipelineSubscription(Subscriber<? super Event> s) {
        this._sub = s;
    }

    /**
     * Demand is ignored, and events are pushed as they arrive.
     */
    @Override
    public void request(long n) {

    }

    /**
     * Cancelling signals onComplete to the subscriber.
     */
    @Override
    public void cancel() {
        _sub.onComplete();
    }
}
