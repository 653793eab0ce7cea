package com.gallenia.soss.client;

/**
 * Indicates an error with the remote store configuration.
 *
 */
public class NamedCacheRemoteStoreConfigurationException extends NamedCacheException {
	/**
	 * Created for both LCL_NAME_NOT_SET and LCL_NAME_EQL_REMOTE_NAME.
	 */
	NamedCacheRemoteStoreConfigurationException(String message, Exception innerException) {
        super(message, innerException);
    }
}
