/*
 * Reply to an invoke-complete request; constructing it validates the reply header, which can throw
 * StateServerException.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

final public class InvokeCompleteReply extends ReplyBase<InvokeCompleteRequest> {

    private MessageTypes expectedType;

    public InvokeCompleteReply(InvokeCompleteRequest request, MessageHeader replyHeader) throws StateServerException {
        super(request, replyHeader);
        validateReplyHeader();
    }
}
