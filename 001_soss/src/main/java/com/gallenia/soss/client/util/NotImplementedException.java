package com.gallenia.soss.client.util;

/**
 * Thrown by an operation that is not supported.
 */
public class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message);
    }
}
