package com.gallenia.soss.client.util;

import com.gallenia.soss.client.da.FutureListener;
import com.gallenia.soss.client.da.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps another {@link ListenableFuture}.
 * This class implements {@link ListenableFuture}, but stores a delegate {@link ListenableFuture}.
 * All of its method calls are delegated to the delegate future. 
 * Additionally, the result is {@link #transform(Object)}ed before it is returned with {@link #get()} or {@link #get(long, TimeUnit)}.
 * 
 * @param <T> Return type of this future.
 * @param <V> Return type of {@code delegateFuture}
 */
public abstract class TransformingFuture<T,V> implements ListenableFuture<T> {
    
    /**
     * Completion and the raw result live in the delegate; this class stores no result of its own.
     */
    ListenableFuture<V> delegateFuture;
    
    protected TransformingFuture(ListenableFuture<V> delegateFuture) {
        this.delegateFuture = delegateFuture;
    }
    
    /**
     * Transform delegate's result into this {@link ListenableFuture}'s result.
     * @param inputValue Result of {@link #delegateFuture}'s {@link #get()}
     * @return value associated with {@link #get()} for this {@link ListenableFuture} instance.
     */
    protected abstract T transform(V inputValue);
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancel, isCancelled and isDone pass straight through and never involve transform.
        return delegateFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // transform runs on every get call, and its result is not cached.
        return transform(delegateFuture.get());
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return transform(delegateFuture.get(timeout, unit));
    }

    @Override
    public boolean isCancelled() {
        return delegateFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegateFuture.isDone();
    }

    /**
     * Adapts a listener of this future to the delegate. It hands the listener this
     * TransformingFuture, not the delegate, so the listener's get() sees the transformed value.
     */
    private class CallbackImpl implements FutureListener<V> {
        FutureListener<T> callersCallback;
        public CallbackImpl(FutureListener<T> callersCallback) {
            this.callersCallback = callersCallback;
        }
        
        @Override
        public void operationComplete(Future<V> future) {
            callersCallback.operationComplete(TransformingFuture.this);
        }
        
        @Override
        public int hashCode() {
            // Hash and equality follow the wrapped callback only. So the fresh wrapper built in
            // removeListener equals the one built in addListener.
            if (null == callersCallback) {
                return 0;
            }
            return callersCallback.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Wrappers from different TransformingFuture instances share this class, so they
            // compare equal when their callbacks do.
            if (getClass() != obj.getClass()) {
                return false;
            }
            @SuppressWarnings("unchecked")
            CallbackImpl other = (CallbackImpl) obj;
            if (null == callersCallback) {
                return null == other.callersCallback;
            }
            return callersCallback.equals(other.callersCallback);
        }
    }
    
    @Override
    public void addListener(FutureListener<T> callback) {
        delegateFuture.addListener(new CallbackImpl(callback));
    }

    @Override
    public void removeListener(FutureListener<T> callback) {
        delegateFuture.removeListener(new CallbackImpl(callback));
    }
}
