package com.gallenia.soss.client.da;

import com.gallenia.soss.client.util.ExceptionUnwrapper;
import com.gallenia.soss.client.util.ExceptionWrapper;
import com.gallenia.soss.client.util.TransformingFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adds the ability to throw StateServerExceptions directly from the futures
 */
abstract class ExceptionHandlingTransformingFuture<T, Y> extends TransformingFuture<T, Y> implements StateServerFuture<T> {
    /**
     * Shared by all instances. The wrapper turns any exception the unwrapper hands it into a
     * StateServerChannelException, so this class can declare only StateServerException.
     */
    private static final ExceptionUnwrapper<StateServerException> _exceptionUnwrapper = new ExceptionUnwrapper<>(
            StateServerException.class, new ExceptionWrapper<StateServerException>() {
        @Override
        public StateServerException wrap(Exception ex) {
            return new StateServerChannelException(ex);
        }
    });

    /**
     * @param delegateFuture The input future
     */
    protected ExceptionHandlingTransformingFuture(ListenableFuture<Y> delegateFuture) {
        super(delegateFuture);
    }

    /**
     * Gets the future's return value, unwrapping the return value of the future.
     */
    public T getWithExceptionUnwrap() throws StateServerException {
        try {
            // An interrupt becomes a StateServerChannelException, so callers need to handle only
            // StateServerException.
            return super.get();
        } catch (InterruptedException e) {
            return handleException(new StateServerChannelException(e));
        } catch (ExecutionException e) {
            return handleException(_exceptionUnwrapper.unwrapException(e));
        }
    }

    /*
     * Gets the future's return value, unwrapping the return value of the future.
     */
    public T getWithExceptionUnwrap(long timeout, TimeUnit unit) throws StateServerException, TimeoutException {
        try {
            // TimeoutException is not caught here and reaches the caller unchanged.
            return super.get(timeout, unit);
        } catch (InterruptedException e) {
            return handleException(new StateServerChannelException(e));
        } catch (ExecutionException e) {
            return handleException(_exceptionUnwrapper.unwrapException(e));
        }
    }

    /**
     * Handles an exception, by throwing it as-is. Subclasses may override this strategy.
     *
     * @param e The exception to be handled.
     * @return This method will always throw an exception.
     */
    @SuppressWarnings("WeakerAccess")
    protected T handleException(StateServerException e) throws StateServerException {
        // Returns T so an override may supply a fallback value instead of throwing. This default
        // never returns normally.
        throw e;
    }
    
}
