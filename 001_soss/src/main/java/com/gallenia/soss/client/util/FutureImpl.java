package com.gallenia.soss.client.util;

import com.gallenia.soss.client.da.FutureListener;
import com.gallenia.soss.client.da.ListenableFuture;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of ListenableFuture.
 */
public class FutureImpl<V> implements ListenableFuture<V> {

    //latch is counted down when operation is complete
    private final CountDownLatch _completionLatch = new CountDownLatch(1);

    //true once operation is complete
    private boolean _isDone = false;

    // Exception encountered while completing the operation or null if none.
    private ExecutionException _executionException = null;

    // If operation is cancelled, a CancellationException is set here, otherwise null.
    private CancellationException _cancellationException = null;

    // Reference to the thread executing the operation
    private Thread _threadExecutingOperation = null;

    // The value set by the worker thread
    private V _valueToReturn = null;

    //call-backs to invoke on completion
    private Set<FutureListener<V>> _registeredCallbacks = null;

    /**
     * Sets a reference to the thread that is executing the operation that this FutureImpl represents.
     *
     * @param threadExecutingOperation The thread executing the operation.
     * @throws IllegalStateException Thrown if this operation is already cancelled or completed.
     */
    public void setThread(Thread threadExecutingOperation) {
        // A cancelled future is also done, so cancellation is checked first to give the more
        // specific message; cancel() later interrupts the thread recorded here.
        synchronized (this) {
            if (isCancelled()) {
                throw new IllegalStateException("Attempted to start an operation that has already been cancelled");
            }

            if (isDone()) {
                throw new IllegalStateException("Attempted to start an operation that is already complete");
            }

            _threadExecutingOperation = threadExecutingOperation;
        }
    }

    /**
     * Sets a reference to the thread that is executing the operation that this FutureImpl represents,
     * if this operation is not already cancelled or completed.
     *
     * @param threadExecutingOperation The thread executing the operation.
     * @return True if the thread was set, false if this operation was cancelled or completed.
     */
    public boolean setThreadIfActive(Thread threadExecutingOperation) {
        synchronized (this) {
            if (!isDone()) {
                // The monitor is reentrant, so setThread runs under the same lock and its own
                // checks cannot fail once isDone has returned false.
                setThread(threadExecutingOperation);
                return true;
            }
            return false;
        }
    }

    /**
     * Sets the value to be returned from a call to get().
     *
     * @param value The value representing the result of these operations.
     * @throws IllegalStateException Thrown if the operation is already complete.
     */
    public void setComplete(V value) {
        synchronized (this) {
            if (isDone()) {
                throw new IllegalStateException("Attempted to set an already-complete Future to complete");
            }

            _valueToReturn = value;

            setDone();
        }
    }

    /**
     * Sets the value to be returned from a call to get(),
     * if this operation is not already cancelled or completed.
     *
     * @param value The value representing the result of these operations.
     * @return True if the value was set, false if this operation was cancelled or completed.
     */
    public boolean setCompleteIfActive(V value) {
        // Lets racing completers, such as the worker and cancel(), lose quietly instead of getting
        // IllegalStateException.
        synchronized (this) {
            if (!isDone()) {
                setComplete(value);
                return true;
            }
            return false;
        }
    }

    /**
     * Sets the exception to be returned from a call to get().
     *
     * @param cause Throwable to cause an ExecutionException.
     * @throws IllegalStateException Thrown if this operation is already complete.
     */
    public void setException(Throwable cause) {
        synchronized (this) {
            if (isDone())
                throw new IllegalStateException("Attempted to set an exception on an already-complete Future", cause);

            // An ExecutionException is stored as given rather than wrapped again, so get() throws
            // it with its original cause.
            if (cause instanceof ExecutionException) {
                _executionException = (ExecutionException) cause;
            } else {
                _executionException = new ExecutionException(cause);
            }

            setDone();
        }
    }


    /**
     * Sets the exception to be returned from a call to get(),
     * if this operation is not already cancelled or completed.
     *
     * @param cause Throwable to cause an ExecutionException.
     * @return True if the exception was set, false if this operation was cancelled or completed.
     */
    public boolean setExceptionIfActive(Throwable cause) {
        synchronized (this) {
            if (!isDone()) {
                setException(cause);
                return true;
            }
            return false;
        }
    }

    /**
     * Attempts to cancel an asynchronous operation identified by this Future.
     * A call to cancel() will cause future calls to get() to throw CancellationException.
     * If mayInterruptIfRunning is true, the thread that is executing this operation will be interrupted.
     *
     * @param mayInterruptIfRunning true if the thread executing this task should be interrupted; otherwise, in-progress tasks are allowed to complete.
     * @return True if the operation was successfully cancelled.
     *         False if the operation could not be cancelled, for example, because it has already completed or been previously cancelled.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (isDone()) {
                return false;
            }

            // Interruption only reaches a thread registered through setThread; without one the
            // operation keeps running and only the future is marked cancelled.
            if (mayInterruptIfRunning) {
                if (_threadExecutingOperation != null) {
                    _threadExecutingOperation.interrupt();
                }
            }

            if (_cancellationException == null) {
                // getClass() gives the runtime class, so a subclass names itself in the message.
                _cancellationException = new CancellationException(getClass().getSimpleName() + ": operation cancelled");
            }

            setDone();

            return true;
        }
    }

    /**
     * Sets the future to the Done state and notifies waiting threads that the result can be retrieved by calling get().
     */
    private void setDone() {
        // Callers hold the monitor. The latch is released before listeners run, so a listener that
        // calls get() returns at once. Listeners run on the completing thread while this monitor
        // is still held.
        if (!isDone()) {
            _isDone = true;
            _completionLatch.countDown();
            notifyListeners();
        } else {
            // Every caller tests isDone under the same lock first, so this branch means that rule
            // was broken.
            throw new AssertionError("Attempted to set Future to Done state when it is already Done");
        }
    }

    /**
     * Waits for an asynchronous operation represented by this Future to complete and retrieves the result value.
     *
     * @return The result value.
     * @throws InterruptedException  If the waiting thread was interrupted.
     * @throws CancellationException If the future was cancelled before the operation completed.
     * @throws ExecutionException    If the operation reached completion but was unable to successfully determine the result.
     */
    @Override
    public V get() throws InterruptedException, CancellationException, ExecutionException {
        // The latch opens only in setDone, after the value or exception has been stored.
        _completionLatch.await();

        return getResult();
    }


    /**
     * Waits if necessary for at most the specified wait time for the result of the current operation represented by this Future to become available, and then retrieves the result value.
     *
     * @param timeout The maximum time to wait.
     * @param unit    The time unit for timeout.
     * @return The result value, or null if the wait timed out.
     * @throws InterruptedException  If the waiting thread was interrupted.
     * @throws CancellationException If the future was cancelled before the operation completed.
     * @throws ExecutionException    If the operation reached completion but was unable to successfully determine the result.
     * @throws TimeoutException      Declared by the Future interface.
     */
    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException,
            CancellationException, ExecutionException, TimeoutException {

        if (_completionLatch.await(timeout, unit)) {
            return getResult();
        } else {
            return null;
        }
    }

    /**
     * Obtains the result value to return from get() or throw an exception based on the result of the operation
     *
     * @return The result value.
     * @throws CancellationException If the future was cancelled before the operation completed.
     * @throws ExecutionException    If the operation reached completion but was unable to successfully determine the result.
     */
    private V getResult() throws CancellationException, ExecutionException {
        // No need to check whether the operation has completed, since the latch prevents that.

        synchronized (this) {
            // Cancellation is checked first. Reading under the monitor pairs with the writes made
            // under it by the completing thread.
            if (_cancellationException != null) {
                throw _cancellationException;
            }

            if (_executionException != null) {
                throw _executionException;
            }

            return _valueToReturn;
        }
    }

    /**
     * Returns whether this asynchronous operation was successfully cancelled before it completed normally.
     *
     * @return True if this operation was cancelled before it completed normally, false otherwise.
     */
    @Override
    public boolean isCancelled() {
        synchronized (this) {
            // A future can only be cancelled while not done, and cancel() then marks it done, so
            // an unfinished future is never reported as cancelled.
            if (!isDone()) {
                return false;
            }

            return _cancellationException != null;
        }
    }


    /**
     * Returns whether the asynchronous operation the future represents has completed; this can be because it succeeded, was cancelled, or it encountered an error.
     *
     * @return True if the asynchronous operation is complete; otherwise false.
     */
    @Override
    public boolean isDone() {
        synchronized (this) {
            return _isDone;
        }
    }


    /**
     * Register a callback to invoke when the current asynchronous operation the future represents has completed, that is, succeeded, encountered an error, or was cancelled.
     *
     * @param listener The callback to register.
     */
    @Override
    public void addListener(FutureListener<V> listener) {
        if (listener == null) throw new NullPointerException("listener must not be null.");

        boolean isDone;
        // Adding the listener and reading the done state under one lock means each listener gets
        // exactly one call: from notifyListeners if added before completion, or directly below if
        // added after.
        synchronized (this) {
            if (_registeredCallbacks == null) {
                _registeredCallbacks = new CopyOnWriteArraySet<FutureListener<V>>();
            }

            // The set keeps a listener added twice only once.
            _registeredCallbacks.add(listener);
            isDone = isDone();
        }

        // Invoke the listener callback method if this operation is already complete.
        if (isDone) listener.operationComplete(this);

    }

    @Override
    public void removeListener(FutureListener<V> listener) {
        if (listener == null) throw new NullPointerException("listener must not be null.");

        synchronized (this) {
            // Removing from a future that never had listeners does nothing.
            if (_registeredCallbacks == null) {
                return;
            }

            _registeredCallbacks.remove(listener);
        }
    }

    /**
     * Notifies all registered FutureListeners that this operation has completed.
     */
    private void notifyListeners() {
        Set<FutureListener<V>> localCopy;

        localCopy = _registeredCallbacks;

        if (localCopy != null) {
            // The set is copy-on-write, so listeners added or removed during the loop do not
            // disturb it.
            for (FutureListener<V> callback : localCopy) {
                // A throwing listener is ignored so the remaining listeners still run and
                // completion is not undone.
                try {
                    callback.operationComplete(this);
                } catch (Throwable t) {
                }
            }
        }
    }
}
