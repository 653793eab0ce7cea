/*
 * Signals a failed optimistic-concurrency check. NamedCacheException.getException creates it, with
 * the server exception as its cause, when the status code is VERSION_MISMATCH.
 */
package com.gallenia.soss.client;

public class NamedCacheOptimisticLockException extends NamedCacheException {
	private static final long serialVersionUID = 1L;

	NamedCacheOptimisticLockException(String errMsg) {
        super(errMsg);
    }
    NamedCacheOptimisticLockException(String message, Exception innerException) {
        super(message, innerException);
    }
}
