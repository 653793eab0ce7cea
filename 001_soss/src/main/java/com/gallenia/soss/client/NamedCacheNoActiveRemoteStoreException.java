package com.gallenia.soss.client;

/**
 * Indicates an exception due to not having any available (active) remote stores.
 * <p/>
 * This exception is a subclass of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 * 
 */
public class NamedCacheNoActiveRemoteStoreException extends NamedCacheException {

	private static final long serialVersionUID = 1L;

	/**
	 * Created by NamedCacheException.getException for REM_NO_ACTIVE_STORE, with the server
	 * exception as the cause.
	 */
	NamedCacheNoActiveRemoteStoreException(String message, Exception innerException) {
        super(message, innerException);
    }

}
