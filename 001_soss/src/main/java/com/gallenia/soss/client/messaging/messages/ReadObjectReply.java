/*
 * Parses the grid's reply to an object read and decides which byte array receives the object's
 * data: the caller's buffer, a freshly sized array or an empty one. When no data comes back, it
 * checks the object version the request supplied and either marks the object as unchanged or
 * fails. Not-found and locked statuses can become result values instead of exceptions, and in that
 * case the constructor returns before reading the header params.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.ReadOptions;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.StatusCodes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reply message sent from the grid to the client for an object read request.
 */
public final class ReadObjectReply extends LockTicketAndObjectVersionReply<ReadObjectRequest> {
    private static Logger logger = LogManager.getLogger(ReadObjectReply.class);

    private int _readGatewayVersion = 0;
    private byte[] _bytes = null;
    private StateServerResult _operationStatus = StateServerResult.Success;
    private boolean _objectVersionMatch = false;
    private int _param1 = 0;
    int _dataLength;
    private boolean stale = false;

    public ReadObjectReply(ReadObjectRequest requestMessage, MessageHeader replyHeader, byte[] buffer, boolean expandBuffer) throws StateServerException {
        super(requestMessage, replyHeader);
        validateReplyHeader();
        if (_operationStatus != StateServerResult.Success)
            return;
        _dataLength = replyHeader.getDataLength();
        // With data present, a missing buffer means a new array of the data length, and a given
        // buffer is reused unless the data is longer and expandBuffer is set. For 4096 bytes of
        // data and a 1024-byte buffer, expandBuffer true gives a new 4096-byte array and false
        // keeps the 1024-byte buffer.
        if (_dataLength > 0) {
            if(buffer!=null) {
                if (_dataLength > buffer.length && expandBuffer) {
                    this._bytes = new byte[_dataLength];
                }
                else {
                    this._bytes = buffer;
                }
            }
            else {
                this._bytes = new byte[_dataLength];
            }
        } else if (requestMessage.getObjectVersion() != null && requestMessage.getObjectVersion() == getObjectVersion()) {
            // Object did not change...
            this._objectVersionMatch = true;
        } else if (requestMessage.getObjectVersion() != null) {
            // Object version did not match even though there was no data.
            throw new StateServerException(StatusCodes.OP_FAILED, "Read reply contains no data, but object " +
                    "versions does not match. Return code " + rawReturnCode +
                    ", requestObjectVersion=" + requestMessage.getObjectVersion() + ", replyObjectVersion = " + getObjectVersion());
        } else {
            // With no data and no version to compare, an empty array stands for the object, so
            // getBytes does not return null.
            this._bytes = new byte[0];
            logger.debug("Read dummy object. Key="+requestMessage);
        }

        _readGatewayVersion = replyHeader.getParam2();
        this._param1 = replyHeader.getParam1();
    }

    /**
     * Called from the base class's final validateReplyHeader(), so the stale rewrite runs before
     * the inherited checks and inside the guard that recycles the header on failure.
     */
    @Override
    protected void validateReplyHeader(MessageHeader replyHeader) throws StateServerException {
        // Return code 5 marks a stale reply; it is otherwise treated as a success (1)
        if(rawReturnCode == 5) {
            stale = true;
            rawReturnCode = 1;
        }
        super.validateReplyHeader(replyHeader);
    }

    /**
     * Only these two statuses, and only with the matching read option, escape the inherited
     * failure handling.
     */
    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        if (replyStatus == MessageReplyStatusCodes.CLMSG_OBJ_NOT_FOUND && getRequestMessage().getReadOptions().contains(ReadOptions.ObjectMayNotExist)) {
            this._operationStatus = StateServerResult.ObjectNotFound;
        }
        else if(replyStatus == MessageReplyStatusCodes.CLMSG_OBJ_LOCKED && getRequestMessage().getReadOptions().contains(ReadOptions.ObjectMayBeLocked)) {
            this._operationStatus = StateServerResult.ObjectAlreadyLocked;
        }
        else {
            super.handleUnsuccessfulReplyStatus(replyStatus);
        }
    }

    @Override
    public byte[] getBytes() {
        return _bytes;
    }

    public StateServerResult getOperationStatus() {
        return _operationStatus;
    }

    public boolean isObjectVersionMatch() {
        return _objectVersionMatch;
    }

    public boolean isStale() {
        return stale;
    }

    public int gedBID() {
        return _param1;
    }

    public int getDataLength()
    {
        return _dataLength;
    }
}
