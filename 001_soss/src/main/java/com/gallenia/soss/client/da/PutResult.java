package com.gallenia.soss.client.da;

/**
 * Indicates the result of the <code>DataAccessor.write()</code> operation.
 */
public enum PutResult {
    /**
     * <code>DataAccessor.write()</code> wrote a new object to the cache.
     */
    ObjectCreated,

    /**
     * <code>DataAccessor.write()</code> updated an object in the cache.
     */
    ObjectUpdated,

    /**
     * <code>DataAccessor.write()</code> created a new object that is in the local
     * client cache.
     */
    ObjectCreatedLocalOnly,

    /**
     * <code>DataAccessor.write()</code> updated an object that is in the local
     * client cache.
     */
    ObjectUpdatedLocalOnly
}
