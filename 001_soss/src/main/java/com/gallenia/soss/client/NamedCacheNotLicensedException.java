package com.gallenia.soss.client;

/**
 * Indicates an error attempting to access ScaleOut StateServer without a proper license.
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheNotLicensedException extends NamedCacheException {

	private static final long serialVersionUID = 1L;

	/**
	 * Created by NamedCacheException.getException for NOT_LICENSED, with the server exception as
	 * the cause.
	 */
	NamedCacheNotLicensedException(String message, Exception innerException) {
        super(message, innerException);
    }

}
