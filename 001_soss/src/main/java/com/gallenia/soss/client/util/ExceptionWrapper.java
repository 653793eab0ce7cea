package com.gallenia.soss.client.util;

/**
 * Wraps an exception of another type in the type a caller expects.
 */
public interface ExceptionWrapper<E extends Exception> {
    E wrap(Exception e);
}
