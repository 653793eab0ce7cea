package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * This enumeration defines how objects are read from the cache.
 */

public enum ReadMode implements Serializable {

    /**
     * Read hint; do not use for normal reading of objects. It might be helpful
     * to use this for reading the object if you are reading it from the same client where it was accessed recently.
     * This mode might work slower than the default mode when the object is not accessed in the local storage of the client.
     */
    Near,

    /**
     * Read from the cache wherever the object can be found in the backing store grid.
     */
    Default
}
