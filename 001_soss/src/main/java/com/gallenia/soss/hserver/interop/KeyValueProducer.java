package com.gallenia.soss.hserver.interop;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Base class for any type that returns values from a chunk that has the key-value structure. 
 */

public abstract class KeyValueProducer<K, V> {

    /**
     * Advances to the next key-value pair.
     *
     * @return <tt>false</tt> if there are no more pairs
     */
    public abstract boolean readNext() throws IOException, TimeoutException;
    /**
     * Returns the key of the pair from the last successful readNext.
     */
    public abstract K getKey();
    public abstract V getValue();
}
