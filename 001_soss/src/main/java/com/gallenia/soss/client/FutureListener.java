package com.gallenia.soss.client;

import java.util.EventListener;
import java.util.concurrent.Future;

/**
 * Listener notified when a {@code Future} operation completes.
 *
 * @param <V> result type parameter of the future
 * @see java.util.concurrent.Future
 */
public interface FutureListener<V> extends EventListener {
    /**
     * Called once the future has completed, so get() on it does not block.
     */
    public void operationComplete(Future<V> future);
}
