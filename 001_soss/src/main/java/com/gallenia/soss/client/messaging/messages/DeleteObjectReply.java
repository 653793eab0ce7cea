/*
 * Wraps the server's reply to a delete request; its constructor checks the reply header through
 * validateReplyHeader and may throw StateServerException.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

/**
 * A reply message type for DeleteObjectRequest.
 *
 */
public final class DeleteObjectReply extends ReplyBase<DeleteObjectRequest>
{
    public DeleteObjectReply(DeleteObjectRequest request, MessageHeader replyHeader) throws StateServerException
    {
        super(request, replyHeader);
        validateReplyHeader();
    }
}
