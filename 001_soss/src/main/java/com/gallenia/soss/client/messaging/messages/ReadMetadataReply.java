/*
 * Parses the grid's reply to a metadata read: it validates the header, turns tolerated not-found
 * or locked statuses into a result value instead of an exception, and exposes the metadata bytes
 * and a stale flag. On such a non-success result the constructor returns early, so the bytes stay
 * null and getMetadata yields null.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.ExtendedObjectMetadata;
import com.gallenia.soss.client.da.ReadOptions;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.MessageDeserializationException;

public class ReadMetadataReply extends LockTicketReply<ReadMetadataRequest> {
    private int _readGatewayVersion = 0;
    private boolean stale = false;
    private byte[] _bytes = null;
    private StateServerResult _operationStatus = StateServerResult.Success;

    public ReadMetadataReply(ReadMetadataRequest requestMessage, MessageHeader replyHeader) throws StateServerException {
        super(requestMessage, replyHeader);
        // Return code 5 marks a stale reply; it is otherwise treated as a success (1)
        if(rawReturnCode == 5) {
            stale = true;
            rawReturnCode = 1;
        }
        validateReplyHeader();
        if(_operationStatus!=StateServerResult.Success) {
            return;
        }
        // The array is only sized here, from the header's data length; getBytes hands out this
        // same array, and nothing in this class fills it.
        this._bytes = new byte[replyHeader.getDataLength()];
        _readGatewayVersion = replyHeader.getParam2();
    }


    /**
     * Not-found and locked statuses are absorbed only when the request carried ObjectMayNotExist
     * or ObjectMayBeLocked respectively; every other status goes to the inherited handling.
     */
    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        if (replyStatus == MessageReplyStatusCodes.CLMSG_OBJ_NOT_FOUND && getRequestMessage().getReadOptions().contains(ReadOptions.ObjectMayNotExist))
            _operationStatus = StateServerResult.ObjectNotFound;
        else if(replyStatus == MessageReplyStatusCodes.CLMSG_OBJ_LOCKED && getRequestMessage().getReadOptions().contains(ReadOptions.ObjectMayBeLocked))
            _operationStatus = StateServerResult.ObjectAlreadyLocked;
        else
            super.handleUnsuccessfulReplyStatus(replyStatus);
    }

    protected boolean isLockingRequest() {
        return getRequestMessage().isLockingRequest();
    }


    @Override
    public byte[] getBytes() {
        return _bytes;
    }

    public StateServerResult getOperationStatus() {
        return _operationStatus;
    }

    /**
     * Returns null both when the reply ended early without bytes and when the header announced a
     * data length of zero.
     */
    public ExtendedObjectMetadata getMetadata() throws MessageDeserializationException {
        if(_bytes ==null || _bytes.length ==0)
            return null;
        return SossObjMetadata.createObjectMetadata(_bytes);
    }

    public boolean isStale() {
        return stale;
    }
}
