package com.gallenia.soss.client;

/**
 * The LoginModule is a mechanism for submitting an encoded set of credentials.
 * Implementations of this interface could use different approaches to encode the credentials.
 * Each implementation of this interface has one method that generates the credentials.
 *
 */
public interface LoginModule {
    /**
     * This method should generate an encoded set of credentials that can be
     * uploaded to the ScaleOut StateServer's <b>Management Server</b>.
     *
     * @param cacheName name of the cache
     * @return encoded credentials
     * @throws NamedCacheSecurityException if the credentials could not be encoded.
     * @see LoginManager
     */
    byte[] getEncodedCredentials(String cacheName) throws NamedCacheSecurityException;
}
