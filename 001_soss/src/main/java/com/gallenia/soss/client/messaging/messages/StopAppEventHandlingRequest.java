package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * A request to the state server to stop event handling for a specific application id.
 */
public final class StopAppEventHandlingRequest extends RequestBase<StopAppEventHandlingReply> {

    /**
     * Unlike the start request, this sets no cookie, params or key. The header carries only the
     * message type and appId.
     */
    public StopAppEventHandlingRequest(int appId) {
        super(null);
        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_STOPEV_REQ_MSG, appId);

        setMessageHeader(header);
    }

    @Override
    public StopAppEventHandlingReply getReplyMessage(RequestHandler handler,  ByteBuffer in)
        throws StateServerException {
        return new StopAppEventHandlingReply(this, MessageHeader.get(in));
    }
}
