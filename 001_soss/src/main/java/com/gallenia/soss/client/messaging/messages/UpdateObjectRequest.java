package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.StateServerException;
import com.gallenia.soss.client.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * Sends new object contents as the body. The message type is the locked variant when a ticket is
 * supplied and the plain variant otherwise.
 */
public final class UpdateObjectRequest extends RequestWithBody<UpdateObjectReply>
{
    /**
     * Constructs an instance of the <code>UpdateObjectRequest</code> class.
     *
     * @param objectLocator Locator specifying the object whose data is being updated.
     * @param buffer Array of data that will be used to update the object's contents.
     * @param initialBodyOffset Value specifying where this data starts in the buffer.
     * @param length Value specifying the amount of data starting at initialBodyOffset.
     * @param ticket The lock ticket for this object.
     * @param totalTimeoutControl Indicates whether timeout should be changed from the original value.
     */
    public UpdateObjectRequest(
            StateServerKey objectLocator,
            byte[] buffer,
            int initialBodyOffset,
            int length,
            int ticket,
            boolean totalTimeoutControl)
    {
        // The locked variant requires a nonzero ticket, because 0 is what the unlocked constructor
        // sends. The AssertionError is thrown explicitly, so it does not depend on assertions
        // being enabled.
        if (ticket == 0) {
            throw new AssertionError("Update locked requested with no lock ticket");
        }
        init(objectLocator,
                MessageTypes.CLMSG_UPDATE_LKD_REQ_MSG,
                buffer,
                initialBodyOffset,
                length,
                ticket,
                totalTimeoutControl);
    }

    /**
     * Unlocked update: the ticket is 0 and param1 is 0.
     */
    public UpdateObjectRequest(
            StateServerKey objectLocator,
            byte[] buffer,
            int initialBodyOffset,
            int length)
    {
        init(objectLocator,
                MessageTypes.CLMSG_UPDATE_REQ_MSG,
                buffer,
                initialBodyOffset,
                length,
                0,
                false);
    }

    /**
     * The header length equals the body length, so both describe the same byte range of buffer,
     * starting at initialBodyOffset.
     */
    private void init (
            StateServerKey objectLocator,
            MessageTypes messageType,
            byte[] buffer,
            int initialBodyOffset,
            int length,
            int ticket,
            boolean totalTimeoutControl)
    {
        MessageHeader header = MessageHeader.get(
                messageType,
                objectLocator,
                length,
                ticket);
        // The timeout is always sent as 0. param1 carries totalTimeoutControl as 1 or 0.
        header.setTimeoutSeconds(0);
        header.setParam1(totalTimeoutControl? 1 : 0);
        super.setRequestMessageBody(buffer, initialBodyOffset, length);
        super.setMessageHeader(header);
    }

    @Override
    public UpdateObjectReply getReplyMessage(RequestHandler handler, ByteBuffer messageBody)
            throws StateServerException
    {
        // The reply is parsed from the header alone.
        return new UpdateObjectReply(this, MessageHeader.get(messageBody));
    }
}
