package com.gallenia.soss.client.da;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Extends ListenableFuture function to allow exceptions that do not need or cannot be unwrapped to be thrown
 * directly
 */
public interface StateServerFuture<V> extends ListenableFuture<V> {

    /**
     * Gets the future's return value, unwrapping the return value of the future.
     */
    public V getWithExceptionUnwrap() throws StateServerException;

    /*
     * Gets the future's return value, unwrapping the return value of the future.
     */
    public V getWithExceptionUnwrap(long timeout, TimeUnit unit) throws StateServerException, TimeoutException;

}
