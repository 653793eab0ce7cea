package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Invokable implements invocations inside the Invocation Grid. Implementations of <tt>Invokable&lt;O,P,R&gt;</tt>
 * are serializable.
 */

public interface Invokable<O, P extends Serializable, R> extends Serializable {
    /**
     * Evaluates an input object and returns the result R.
     *
     * @param value the input object
     * @param parameter parameter provided along with the invocation request
     * @param args Invokable arguments
     * @return the result of the evaluation
     * @throws InvokeException {@link com.gallenia.soss.client.InvokeException}
     * @throws InterruptedException if the thread is interrupted
     */
    public R eval(O value, final P parameter, EvalArgs<O> args)
            throws InvokeException, InterruptedException;

    /**
     * Combines two results into one.
     *
     * @param resultA result of an operation
     * @param resultB another result of an operation
     * @return combined result of two operations
     * @throws InvokeException {@link com.gallenia.soss.client.InvokeException}.
     * @throws InterruptedException if the thread is interrupted
     */
    public R merge(final R resultA, final R resultB)
            throws InvokeException, InterruptedException;

}
