package com.gallenia.soss.client.da;

import java.util.concurrent.Future;

/**
 * Extends java.util.concurrent.Future function to allow for an listener to be added on a Future.
 */
public interface ListenableFuture<V> extends Future<V> {
    /**
     * Adds an event listener to this object.
     *
     * @param listener An listener to add for this future.
     */
    public void addListener(FutureListener<V> listener);

    /**
     * Removes an event listener from this object.
     *
     * @param listener An listener to remove from this future.
     */
    public void removeListener(FutureListener<V> listener);
}
