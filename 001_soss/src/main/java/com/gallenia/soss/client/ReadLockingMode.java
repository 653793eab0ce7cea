package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * This enumeration defines the locking modes used by {@link ReadOptions#getLockingMode()}.
 */
public enum ReadLockingMode implements Serializable{
    /**
     * Enums serialize by constant name, so renaming a constant breaks values already serialized.
     */
    LockOnRead, // lock the object when reading
    NoLockOnRead; // read without locking
}
