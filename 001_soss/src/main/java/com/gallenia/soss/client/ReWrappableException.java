package com.gallenia.soss.client;

/**
 * reWrap returns an exception of the same type, either e itself or a new one wrapping it.
 */
public interface ReWrappableException<E extends Exception> {
    public E reWrap(E e);
}
