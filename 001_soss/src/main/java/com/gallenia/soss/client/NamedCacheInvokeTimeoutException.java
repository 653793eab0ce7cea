package com.gallenia.soss.client;

/**
 * Indicates an exception due to exceeding a timeout while trying to connect and/or communicate with remote 
 * executable
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheInvokeTimeoutException extends NamedCacheException {
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private constructors, so only this package creates it. getException never produces
	 * it.
	 */
	NamedCacheInvokeTimeoutException(String message, Exception innerException) {
        super(message, innerException);
    }

    NamedCacheInvokeTimeoutException(String errMsg) {
        super(errMsg);
    }

}
