/*
 * Builds a clear request for one app id; it carries no key, and the server's reply is parsed into
 * ClearObjectsReply.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

public final class ClearObjectsRequest extends RequestBase<ClearObjectsReply> {

    public ClearObjectsRequest(int appId) {
        super(null); // no keys for clear messages
        super.setMessageHeader(MessageHeader.get(MessageTypes.CLMSG_CLEAR_REQ_MSG, appId));
    }

    @Override
    public ClearObjectsReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new ClearObjectsReply(this, MessageHeader.get(in));
    }
}
