/*
 * Reply to a host id request: the constructor validates the reply header, then reads param1 of
 * that header once and exposes it as the host id.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

public class HostIdReply extends ReplyBase<HostIdRequest> {
    private int hostId = 0;
    public HostIdReply(HostIdRequest requestMessage, MessageHeader replyHeader) throws StateServerException {
        super(requestMessage, replyHeader);
        validateReplyHeader();
        hostId = replyHeader.getParam1();
    }
    public int getHostId(){
        return hostId;
    }
}
