/*
 * Wraps the server's reply to an object update and checks its header on construction.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.StateServerException;

public final class UpdateObjectReply extends LockTicketAndObjectVersionReply<UpdateObjectRequest>
{
    public UpdateObjectReply(UpdateObjectRequest request, MessageHeader replyHeader) throws StateServerException
    {
        super(request, replyHeader);
        validateReplyHeader();
    }

    @Override
    protected MessageTypes getExpectedMessageType()
    {
        // Both locked and unlocked update requests expect this access-reply type.
        return MessageTypes.CLMSG_ACCESS_RPY_MSG;
    }
}
