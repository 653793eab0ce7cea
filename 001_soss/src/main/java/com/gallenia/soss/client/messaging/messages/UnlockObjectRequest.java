/*
 * Builds the request that releases a lock on an object. The key and lock ticket go into the
 * message header, and the reply is parsed from the incoming buffer.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * A request to the state server to remove a lock on an object.
 */
public final class UnlockObjectRequest extends RequestBase<UnlockObjectReply> {

    public UnlockObjectRequest(StateServerKey key, int lockTicket) {
        super(key);

        // The lock ticket is passed as the last header argument, after a zero.
        super.setMessageHeader(MessageHeader.get(
                MessageTypes.CLMSG_UNLOCK_REQ_MSG,
                key,
                0,
                lockTicket
        ));
    }

    @Override
    public UnlockObjectReply getReplyMessage(RequestHandler handler, ByteBuffer in)
            throws StateServerException {
        // The reply constructor validates the parsed header, so a failure status surfaces as an
        // exception here.
        return new UnlockObjectReply(this, MessageHeader.get(in));
    }
}
