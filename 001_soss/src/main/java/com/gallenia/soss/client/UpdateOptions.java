/*
 * Holds the UpdateLockingMode chosen for an update; the mode may be changed after construction and
 * is not checked, so null is kept as given.
 */
package com.gallenia.soss.client;

import java.io.Serializable;

public final class UpdateOptions implements Serializable{
    private UpdateLockingMode _lockingMode;

    public UpdateOptions(UpdateLockingMode lockingMode) {
        _lockingMode = lockingMode;
    }

    public UpdateLockingMode getLockingMode() {
        return _lockingMode;
    }

    public void setLockingMode(UpdateLockingMode _lockingMode) {
        this._lockingMode = _lockingMode;
    }
}
