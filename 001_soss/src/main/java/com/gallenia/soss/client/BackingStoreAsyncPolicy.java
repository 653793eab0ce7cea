package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Options which specify whether updates to the underlying store occur synchronously or asynchronously.
 */
public enum BackingStoreAsyncPolicy
        implements Serializable
{
    /**
     * Retrieves objects from the backing store prior to normal expiration.
     */
    RefreshAhead,
    /**
     * Defers writing to the backing store until a certain amount time has elapsed since the
     * object was last modified. See {@link CreatePolicy#setBackingStoreInterval(TimeSpan)}.
     */
    WriteBehind,
    /**
     * Writes to the backing store synchronously.
     */
    None;
}
