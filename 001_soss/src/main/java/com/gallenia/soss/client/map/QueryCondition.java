package com.gallenia.soss.client.map;

import com.gallenia.soss.client.InvokeException;

import java.io.Serializable;

/**
 * Specifies key, value pair matching criteria used for a ScaleOut StateServer parallel
 * query operation.
 *
 */
public interface QueryCondition<K, V> extends Serializable {

    /**
     * Returns true if the key/value pair matches and the key should be returned to the client.
     */
    boolean check(K key, V value) throws InvokeException;
}
