package com.gallenia.soss.client.map;

import java.io.IOException;

/**
 * Class to bulk load a map.
 *
 */
public abstract class BulkLoader<K, V> {

    /**
     * Adds the given key-value pair to the bulk load.
     *
     * @param key   Object identifier for new grid entry.
     * @param value Application data object for new grid entry.
     */
    public abstract void put(K key, V value);

    /**
     * Indicates that the inserting of data has completed.
     */
    public abstract void close() throws IOException;


}
