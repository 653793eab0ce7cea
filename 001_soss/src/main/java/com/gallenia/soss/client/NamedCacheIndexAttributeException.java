package com.gallenia.soss.client;

/**
 * Represents an error while using the index class.
 * <p/>
 * Refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheIndexAttributeException extends NamedCacheException {
	private static final long serialVersionUID = 1L;

	/**
	 * Public constructors, unlike most siblings, so code outside this package can throw it.
	 * getException produces it for BAD_PROPERTIES.
	 */
	public NamedCacheIndexAttributeException(String message, Exception innerException) {
        super(message, innerException);
    }

    public NamedCacheIndexAttributeException(String errMsg) {
        super(errMsg);
    }

}
