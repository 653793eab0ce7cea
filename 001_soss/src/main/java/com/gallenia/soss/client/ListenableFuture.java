/*
 * A Future that also lets callers add and remove FutureListener callbacks.
 */
package com.gallenia.soss.client;

import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    public void addListener(FutureListener<V> l);
    public void removeListener(FutureListener<V> l);
}
