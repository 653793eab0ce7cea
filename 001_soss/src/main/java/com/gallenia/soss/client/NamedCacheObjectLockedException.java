package com.gallenia.soss.client;

/**
 * Indicates an error while using a locked object.
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheObjectLockedException extends NamedCacheException {

	private static final long serialVersionUID = 1L;

	/**
	 * Created by NamedCacheException.getException for OBJ_LOCKED; the message-only constructor
	 * carries no cause.
	 */
	NamedCacheObjectLockedException(String message, Exception innerException) {
        super(message, innerException);
    }

    NamedCacheObjectLockedException(String errMsg) {
        super(errMsg);
    }
}
