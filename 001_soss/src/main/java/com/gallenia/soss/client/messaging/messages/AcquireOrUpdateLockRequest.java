/*
 * Builds a lock request header for one key and lock ticket, and keeps the caller's throw-on-error
 * choice for the reply it creates from the server's response bytes.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

public final class AcquireOrUpdateLockRequest extends RequestBase<AcquireOrUpdateLockReply> {

    private boolean _throwOnError;

    public AcquireOrUpdateLockRequest(StateServerKey key, int lockTicket, boolean throwOnError, boolean remoteStore) {
        super(key);

        this._throwOnError = throwOnError;

        MessageHeader mh = MessageHeader.get(MessageTypes.CLMSG_LOCK_REQ_MSG, key, 0, lockTicket);
        // A ticket of zero asks the header to set up a new lock ticket; a nonzero ticket is kept
        // as passed.
        if (lockTicket == 0) {
            mh.setupNewLockTicket();
        }
        if (remoteStore) {
            mh.enableRemoteStore(true);
        }
        super.setMessageHeader(mh);
    }

    /**
     * Read by AcquireOrUpdateLockReply to decide whether not-found and locked statuses throw or
     * are only recorded.
     */
    boolean throwOnError() {
        return this._throwOnError;
    }

    @Override
    public AcquireOrUpdateLockReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new AcquireOrUpdateLockReply(this, MessageHeader.get(in));
    }
}
