package com.gallenia.soss.client.util;

/**
 * A resource that is reset and reused instead of being created anew.
 */
public interface RecyclableResource {
    /** Sets the resource to its initial state. */
    void initialize();

    /** Prepares a reused resource before it is handed out again. */
    void conditionResource();

    /** Hands the resource back for reuse. */
    void recycle();
}
