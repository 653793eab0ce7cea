/*
 * Unchecked exception carrying a message and cause, so callers need not declare it.
 */
package com.gallenia.soss.client.query;

public class PropertyInvocationException extends RuntimeException {
    public PropertyInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
