package com.gallenia.soss.client;

/**
 * Filters input objects using the supplied parameter.
 *
 * @param <T> type of the input object
 * @param <P> type of the parameter
 */
public interface InvokeFilter<T, P> {
    /**
     * Decides for one input object, given the parameter passed with the invocation.
     */
    boolean filter(T input, P parameter);
}
