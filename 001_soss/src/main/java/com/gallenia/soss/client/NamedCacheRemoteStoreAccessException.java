package com.gallenia.soss.client;

/**
 * Indicates an exception due to being unable to communicate with a remote store.
 *
 */
public class NamedCacheRemoteStoreAccessException extends NamedCacheException {
	private static final long serialVersionUID = 1L;

	/**
	 * Created by NamedCacheException.getException for REM_ACCESS_ERROR.
	 */
	NamedCacheRemoteStoreAccessException(String message, Exception innerException) {
        super(message, innerException);
    }

}
