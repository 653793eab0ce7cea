/*
 * Builds the message that polls the server for the next async event, reporting how the previous
 * event was handled.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AsyncEventRequest extends RequestBase<AsyncEventReply> {

    private static Logger logger = LogManager.getLogger(AsyncEventRequest.class);

    public AsyncEventRequest(long stateServerEventCookie, StateServerKey key, AsyncEventResponse lastEventDisposition) {
        super(key);
        // The previous disposition travels as the header's numeric parameter; the key is set only
        // when non-null, while the caller's event cookie is always set.
        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_ASYNC_REQ_MSG, lastEventDisposition.value());
        if (key != null) {
            header.setKey(key);
        }
        header.setCookie(stateServerEventCookie);
        super.setMessageHeader(header);
    }

    @Override
    public AsyncEventReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new AsyncEventReply(this, MessageHeader.get(in));
    }
}
