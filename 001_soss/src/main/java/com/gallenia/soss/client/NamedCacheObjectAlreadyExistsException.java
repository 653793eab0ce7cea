package com.gallenia.soss.client;

/**
 * Indicates an error trying to add an object with a duplicate Id.
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheObjectAlreadyExistsException extends NamedCacheException {

	private static final long serialVersionUID = 1L;

	/**
	 * Created by NamedCacheException.getException for OBJ_EXISTS, with the server exception as the
	 * cause.
	 */
	NamedCacheObjectAlreadyExistsException(String message, Exception innerException) {
        super(message, innerException);
    }

}
