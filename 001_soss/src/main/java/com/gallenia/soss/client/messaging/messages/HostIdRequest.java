/*
 * Builds a keyless CLMSG_HOST_IP_REQ_MSG request that has no body fields, and turns the raw reply
 * buffer into a HostIdReply.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

public class HostIdRequest extends RequestBase<HostIdReply>{
    public HostIdRequest(){
        super((StateServerKey)null);
        MessageHeader msgHeader = MessageHeader.get(MessageTypes.CLMSG_HOST_IP_REQ_MSG);
        super.setMessageHeader(msgHeader);
    }

    @Override
    public HostIdReply getReplyMessage(RequestHandler handler, ByteBuffer replyBuffer) throws StateServerException {
        // Only the header is parsed from the reply buffer, because the host id travels in its
        // param1.
        return new HostIdReply(this, MessageHeader.get(replyBuffer));
    }
}
