/*
 * Unchecked exception that the resource pool throws when no resource frees up within its wait
 * timeout; each constructor only passes message and cause to RuntimeException.
 */
package com.gallenia.soss.client.util;

public class ResourcePoolTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourcePoolTimeoutException() {
        super();
    }

    public ResourcePoolTimeoutException(String message) {
        super(message);
    }

    public ResourcePoolTimeoutException(Throwable cause) {
        super(cause);
    }

    public ResourcePoolTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
