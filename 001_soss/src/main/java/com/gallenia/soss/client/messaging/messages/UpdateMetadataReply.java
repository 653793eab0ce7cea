/*
 * Reply to an update-metadata request, built from the parsed reply header; the constructor
 * validates that header at once and can throw StateServerException.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

public final class UpdateMetadataReply extends LockTicketAndObjectVersionReply<UpdateMetadataRequest> {
    public UpdateMetadataReply(UpdateMetadataRequest requestMessage, MessageHeader replyHeader) throws StateServerException{
        super(requestMessage,replyHeader);
        validateReplyHeader();
    }
}
