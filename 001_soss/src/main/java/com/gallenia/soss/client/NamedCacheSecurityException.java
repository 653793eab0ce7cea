package com.gallenia.soss.client;

/**
 * Indicates a security error, such as credentials that could not be encoded or were rejected.
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheSecurityException extends NamedCacheException {
	private static final long serialVersionUID = 1L;
	/**
     *
     * @param message the detailed description of the exception
     * @param innerException the "inner" exception, in case of a failed call to a method that throws an exception
     */
    public NamedCacheSecurityException(String message, Exception innerException) {
        // Public so LoginModule implementations can throw it. getException produces it for
        // NOT_AUTHORIZED, MULTI_LOGIN and AUTH_NOT_NEEDED.
        super(message, innerException);
    }

    /**
     *
     * @param message the detailed description of the exception
     */
    public NamedCacheSecurityException(String message) {
        super(message);
    }
}
