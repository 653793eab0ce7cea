package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

/**
 * An acknowledgement from the server which signals that the specified lock has been released.
 */
public final class UnlockObjectReply extends ReplyBase<UnlockObjectRequest> {

    public UnlockObjectReply(UnlockObjectRequest request, MessageHeader replyHeader)
            throws StateServerException {
        super(request, replyHeader);

        // Header validation runs in the constructor; no other data is read from this reply.
        validateReplyHeader();
    }
}
