package com.gallenia.soss.client;

/**
 * Indicates an exception caused by a failure to communicate with one or more ScaleOut StateServer servers.
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheServerUnavailableException extends NamedCacheException {
	private static final long serialVersionUID = 1L;

	NamedCacheServerUnavailableException(String message, Exception innerException) {
        // Message and cause text are joined with a dot, e.g. "Invalid cache name" + "." +
        // "timeout". innerException must be non-null.
        super(message + "." + innerException.getMessage(), innerException);
    }

}
