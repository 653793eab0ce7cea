package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * Asks for the gateway list. The request has no key and no body, because both settings travel in
 * the header: param1 picks private or public gateways.
 */
public final class GetGatewayListRequest extends RequestBase<GetGatewayListReply> {
    public GetGatewayListRequest(boolean usePrivateGateways) {
        super((StateServerKey) null);
        MessageHeader msgHeader = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
        super.setMessageHeader(msgHeader);
        /* set whether to pull public or private gateways */
        msgHeader.setParam1(usePrivateGateways ? 1 : 0);
        /* set return code in request */
        msgHeader.setParam2(1);
    }

    @Override
    protected void serializeBody(ByteBuffer buf) {
        //no need to serialize anything. Everything we would have needed to send here is already packed in the header.
        super.serializeBody(buf);
    }

    @Override
    public GetGatewayListReply getReplyMessage(RequestHandler handler, ByteBuffer replyBuffer) throws StateServerException {
        // The reply is tied to the address of the host that answered, which is taken from the
        // handler that received it.
        return new GetGatewayListReply(this, MessageHeader.get(replyBuffer), handler.getHostAddress());
    }
}
