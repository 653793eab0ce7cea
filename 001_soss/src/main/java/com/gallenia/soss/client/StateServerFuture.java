package com.gallenia.soss.client;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 *
 * Extension of ListenableFuture that unwraps canonical 
 * ExecutionExceptions to StateServerExceptions.
 */
public interface StateServerFuture<V> extends ListenableFuture<V> {

    /**
     * Waits if necessary for the computation to complete, and then retrieves its result.
     * A failure of the computation is rethrown as a StateServerException.
     */
    V getWithExceptionUnwrap()  throws StateServerException;
    /**
     * Waits if necessary for at most the given time for the computation to complete, 
     * and then retrieves its result.
     * A failure of the computation is rethrown as a StateServerException.
     * 
     * @param timeout the maximum time to wait
     * @param unit the time unit of the timeout argument
     */
    V getWithExceptionUnwrap(long timeout, TimeUnit unit)  throws StateServerException, TimeoutException;
}
