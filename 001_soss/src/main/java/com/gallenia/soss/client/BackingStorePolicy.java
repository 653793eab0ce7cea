/*
 * Mutable holder of three independent backing-store flags: asynchronous operations, read-through
 * and write-through; all default to false.
 */
package com.gallenia.soss.client;

public final class BackingStorePolicy {
    private boolean _enableAsyncOperations;

    private boolean _enableReadThrough;

    private boolean _enableWriteThrough;

    public BackingStorePolicy() {
        _enableAsyncOperations = false;
        _enableReadThrough = false;
        _enableWriteThrough = false;
    }

    /**
     * Arguments map in order to async, read-through, write-through; since all three are booleans,
     * swapping two still compiles.
     */
    public BackingStorePolicy(boolean enableAsyncOperations, boolean enableReadThrough, boolean enableWriteThrough) {
        this._enableAsyncOperations = enableAsyncOperations;
        this._enableReadThrough = enableReadThrough;
        this._enableWriteThrough = enableWriteThrough;

    }

    /**
     * Plain field accessors with no validation or synchronization; every flag combination is
     * accepted.
     */
    public boolean getEnableAsyncOperations() {
        return _enableAsyncOperations;
    }

    public void setEnableAsyncOperations(boolean enableAsyncOperations) {
        _enableAsyncOperations = enableAsyncOperations;
    }

    public boolean getEnableReadThrough() {
        return _enableReadThrough;
    }

    public void setEnableReadThrough(boolean enableReadThrough) {
        _enableReadThrough = enableReadThrough;
    }

    public boolean getEnableWriteThrough() {
        return _enableWriteThrough;
    }

    public void setEnableWriteThrough(boolean enableWriteThrough) {
        _enableWriteThrough = enableWriteThrough;
    }
}
