package com.gallenia.soss.client.util;

/**
 * Counts the holders of a resource, so that a recycler can tell a double allocation or release.
 */
public interface ResourceAllocationValidator {
    int incrementUseCount();

    int decrementUseCount();
}
