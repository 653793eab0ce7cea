package com.gallenia.soss.client.util;

/**
 * A constant that carries its wire value.
 */
public interface HasValue<V> {
    V value();
}
