package com.gallenia.soss.client;

/**
 * As with any enum, constants serialize by name, so renaming one breaks UpdateOptions values
 * already serialized.
 */
public enum UpdateLockingMode {
    None,
    UnlockAfterUpdate,
    /**
     * Indicates that the object should be updated only if the version of the object in the cache
     * is the same as the version of the input object.
     * This implements optimistic concurrency or optimistic locking -
     * the idea is that your client first reads the object from cache,
     * calculates something based on the object (e.g., a sum) and then updates it back
     * to the cache.
     * In the meanwhile, other clients might have modified the same cache entry,
     * and their updates committed to the cache.
     * This mode allows that 2 different clients that operate on the same object in the cache do not overwrite each other's modifications.
     */
    UpdateIfSameVersion
}
