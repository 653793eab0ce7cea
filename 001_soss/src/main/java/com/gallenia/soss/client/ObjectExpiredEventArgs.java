/*
 * Event data for an expired object that lets the handler choose what happens to it.
 */
package com.gallenia.soss.client;

public class ObjectExpiredEventArgs extends StateServerEventArgs {

    /**
     * Defaults to Remove. The setter rejects null, so the getter never returns null.
     */
    private ObjectDisposition _disposition = ObjectDisposition.Remove;

    ObjectExpiredEventArgs(StateServerKey key, StateServerEventCode code) {
        super(key, code);
    }

    public ObjectDisposition getObjectDisposition() {
        return _disposition;
    }
    
    public void setObjectDisposition(ObjectDisposition value) {
        if(value == null) {
            throw new NullPointerException("disposition must not be null.");
        }
        _disposition = value;
    }
}
