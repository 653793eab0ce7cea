/*
 * Adapts a future of one type into a StateServerFuture of another through TransformingFuture, and
 * adds get methods that report failures as StateServerException. Interruption is wrapped in a
 * StateServerChannelException, and an execution failure is passed to the shared unwrapper. Either
 * way the result goes through handleException, which subclasses can override.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.util.ExceptionUnwrapper;
import com.gallenia.soss.client.util.ExceptionWrapper;
import com.gallenia.soss.client.util.TransformingFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class ExceptionHandlingTransformingFuture<T, Y> extends TransformingFuture<T, Y> implements StateServerFuture<T> {

    /**
     * The wrapper given here turns any other exception into a StateServerChannelException.
     */
    private static final ExceptionUnwrapper<StateServerException> _exceptionUnwrapper = new ExceptionUnwrapper<StateServerException>(
            StateServerException.class,
            new ExceptionWrapper<StateServerException>() {
                public StateServerException wrap(Exception e) {
                    return new StateServerChannelException(e);
                }
            });

    protected ExceptionHandlingTransformingFuture(ListenableFuture<Y> inner) {
        super(inner);
    }

    public T getWithExceptionUnwrap() throws StateServerException {
        try {
            return super.get();
        } catch (InterruptedException e) {
            return handleException(new StateServerChannelException(e));
        } catch (ExecutionException e) {
            return handleException(_exceptionUnwrapper.unwrapException(e));
        }
    }

    /**
     * A TimeoutException is not caught and reaches the caller unchanged.
     */
    public T getWithExceptionUnwrap(long timeout, TimeUnit units) throws StateServerException, TimeoutException {
        try {
            return super.get(timeout, units);
        } catch (InterruptedException e) {
            return handleException(new StateServerChannelException(e));
        } catch (ExecutionException e) {
            return handleException(_exceptionUnwrapper.unwrapException(e));
        }
    }

    /**
     * The default rethrows; an override may return a fallback result, which both get variants then
     * return.
     */
    protected T handleException(StateServerException ex) throws StateServerException {
        throw ex;
    }
}
