package com.gallenia.soss.client;

/**
 * The two outcomes of a put: the object was either created or updated.
 */
public enum PutResult {
    ObjectCreated,
    ObjectUpdated
}
