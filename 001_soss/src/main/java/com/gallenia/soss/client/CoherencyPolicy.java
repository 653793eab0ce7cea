package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Marker interface for the coherency policy that can be assigned to objects stored in the cache.
 */
public interface CoherencyPolicy extends Serializable {
}
