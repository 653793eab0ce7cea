package com.gallenia.soss.client;

/**
 * Indicates an error attempting to find an object based on Id.
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheObjectNotFoundException extends NamedCacheException {

	private static final long serialVersionUID = 1L;

	/**
	 * Created by NamedCacheException.getException for OBJ_NOT_FOUND; the message-only constructor
	 * carries no cause.
	 */
	NamedCacheObjectNotFoundException(String message, Exception innerException) {
        super(message, innerException);
    }

    NamedCacheObjectNotFoundException(String errMsg) {
        super(errMsg);
    }
}
