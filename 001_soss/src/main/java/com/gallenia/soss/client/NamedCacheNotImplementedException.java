package com.gallenia.soss.client;

/**
 * Indicates that a method is not implemented.
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * 
 *
 */
public class NamedCacheNotImplementedException extends NamedCacheException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only: getException drops the server exception.
	 */
	NamedCacheNotImplementedException(String errMsg) {
        super(errMsg);
    }
}
