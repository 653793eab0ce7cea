package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.StateServerKey;

import java.io.Serializable;

/**
 * Internal class that is used as object wrapper that wraps concerned objects and their keys in order preserve the order
 * of objects returned by iterator read.
 */
public abstract class KeyedObject implements Serializable
{
    /**
     * Set by subclasses. getKey is package-private, so only this package reads the key.
     */
    protected StateServerKey key;

    StateServerKey getKey()
    {
        return key;
    }
}
