package com.gallenia.soss.client.da;

import java.util.EventListener;

/**
 * Defines an interface for event listeners that are notified on an expiration of a key-value pair in the
 * cache.
 */
public interface ObjectExpirationListener extends EventListener {

    /**
     * Performed when a cache object is scheduled for expiration.
     * This method is invoked inline in the data access library.
     *
     * @param eventArgs knows about the key for the object.
     *                  can change the disposition as necessary.
     */
    public void objectExpired(ObjectExpiredEventArgs eventArgs);

}
