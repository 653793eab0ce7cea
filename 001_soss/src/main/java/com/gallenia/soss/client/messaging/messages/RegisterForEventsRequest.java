/*
 * Builds the registration request for grid events, either bare or carrying a previously received
 * epoch and cookie with an extra message flag; replies are parsed as RegisterForEventsReply.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

public final class RegisterForEventsRequest extends RequestBase<RegisterForEventsReply> {
    public RegisterForEventsRequest() {
        super(null);
        setMessageHeader(MessageHeader.get(MessageTypes.CLMSG_REGEV_REQ_MSG));
    }

    /**
     * The epoch and cookie go into param1 and the cookie field, the same places the reply reads
     * them from.
     */
    public RegisterForEventsRequest(int epoch, long cookie) {
        super(null);
        final MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REGEV_REQ_MSG);
        header.setMessageFlags(8);
        header.setParam1(epoch);
        header.setCookie(cookie);
        setMessageHeader(header);
    }

    public RegisterForEventsReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new RegisterForEventsReply(this, MessageHeader.get(in));
    }


}
