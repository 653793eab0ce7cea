package com.gallenia.soss.client.map;

import com.gallenia.soss.client.InvokeException;

/**
 * Provides an abstract class for a key set that is used in a parallel invoke operation for NamedMap,
 * inside the operations performed by NamedMapInvokable.evalPartialKeySet.
 *
 */
public abstract class NamedMapInvokableContext<K, V> {
    /**
     * Gets the current key in the enumeration. This is invalid before the first call to
     * next, and after next returns false.
     */
    public abstract K getKey();

    /**
     * Gets the current value in the enumeration. This is invalid before the first call
     * to next, and after next returns false.
     */
    public abstract V getValue();

    /**
     * Advances the enumerator to the next key/value pair.
     *
     * @return If true, the current key/value has been moved to the next pair. If false,
     * there is no next value (the underlying keys have been exhausted).
     */
    public abstract boolean next() throws InvokeException;

    /**
     * Updates the value associated with the current key.
     *
     * @param updatedValue The new value.
     */
    public abstract void updateCurrentValue(V updatedValue);

    /**
     * Acts on the current key, so like getKey it has meaning only after next has returned true.
     */
    public abstract void removeCurrentKey();

    /**
     * Returns the map whose entries this context enumerates.
     */
    public abstract NamedMap<K, V> getMap();
}
