package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Callback that supplies an object from the backing store for an id, using caller-provided
 * createData.
 */
public interface CreateHandler {
    /**
     * Returns an object to cache from the backing store. How the object is loaded
     * is up to the implementation.
     * @param id Identifies the object for which this call was initiated.
     * @param createData User supplied arguments that are required to load the object from the backing store.
     * @return Object retrieved from the backing store.
     */
    Serializable retrieveObjectFromBackingStore(CachedObjectId id, Object createData);
}
