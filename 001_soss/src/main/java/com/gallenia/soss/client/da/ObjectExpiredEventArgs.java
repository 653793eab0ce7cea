/*
 * Event arguments for an expiration, letting a listener choose what happens to the object. The
 * disposition defaults to Remove.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.ObjectDisposition;

public class ObjectExpiredEventArgs extends StateServerEventArgs {

    private ObjectDisposition _disposition = ObjectDisposition.Remove;

    ObjectExpiredEventArgs(StateServerKey key, StateServerEventCode eventCode) {
        super(key, eventCode);
    }

    public ObjectDisposition getObjectDisposition() {
        return _disposition;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setObjectDisposition(ObjectDisposition disposition) {
        // Null is rejected, so getObjectDisposition never returns null.
        if (disposition == null) {
            throw new NullPointerException("disposition must not be null.");
        }
        this._disposition = disposition;
    }

}
