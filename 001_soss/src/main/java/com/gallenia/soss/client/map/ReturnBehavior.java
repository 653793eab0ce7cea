package com.gallenia.soss.client.map;

/**
 * Configures whether map operations return old objects to a client.
 *
 */
public enum ReturnBehavior {
    /**
     * Operations return null instead of the old value.
     */
    RETURN_NULL,
    /**
     * Mutating operations return the previous value instead of null.
     */
    STANDARD
}
