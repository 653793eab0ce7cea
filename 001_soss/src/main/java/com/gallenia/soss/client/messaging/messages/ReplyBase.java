package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StateServerReply;
import com.gallenia.soss.client.messaging.StatusCodes;

import org.apache.logging.log4j.LogManager;

/**
 * A base class for all reply messages from the grid to the client.
 */

abstract class ReplyBase<Q extends RequestBase<?>> implements StateServerReply<Q> {
    // The original request
    Q _requestMessage;
    // The raw reply header from the grid
    MessageHeader _replyHeader;
    // The reply message type
    MessageTypes _replyMessageType;
    // This key associated with this request/reply
    StateServerKey _key;
    // The raw reply return code
    int _rawReplyReturnCode;
    // The *known* reply status
    MessageReplyStatusCodes _replyStatusCode;


    /**
     * @param requestMessage Original request message.
     * @param replyHeader Raw reply header.
     */
    protected ReplyBase(Q requestMessage, MessageHeader replyHeader) {
        // requestMessage must be non-null. Key, type and codes are copied now so that toString and
        // the status getters still work after the header is released.
        _key = requestMessage.getKey();
        _requestMessage = requestMessage;
        _replyHeader = replyHeader;
        _replyMessageType = replyHeader.getMessageType();
        _rawReplyReturnCode = replyHeader.getReturnCode();
        // The known status may be null; validateReplyHeader checks for null before using it.
        _replyStatusCode = MessageReplyStatusCodes.fromValue(_rawReplyReturnCode);
    }

    protected final Q getRequestMessage() {
        return _requestMessage;
    }

    /**
     * Throws once releaseResources has cleared the header.
     */
    protected final MessageHeader getReplyHeader() {
        if (_replyHeader == null)
            throw new AssertionError("Attempted to access reply header after release");

        return _replyHeader;
    }

    protected MessageTypes getReplyMessageType() {
        return _replyMessageType;
    }


    protected final int getRawReturnCode() {
        return _rawReplyReturnCode;
    }

    protected final MessageReplyStatusCodes getReplyStatusCode() {
        return _replyStatusCode;
    }


    /**
     * Validates the reply header; if validation fails, the header is recycled before the
     * failure is rethrown so that its buffer is not leaked.
     */
    protected final void validateReplyHeader() throws StateServerException {
        MessageHeader replyHeader = getReplyHeader();
        try {
            // Each throwable kind is caught so that the header is recycled on any failure. On
            // success it stays live until releaseResources.
            validateReplyHeader(replyHeader);
        } catch (RuntimeException re) {
            replyHeader.recycle();
            throw re;
        } catch (StateServerException sse) {
            replyHeader.recycle();
            throw sse;
        } catch (Error err) {
            replyHeader.recycle();
            throw err;
        }
    }

    protected void validateReplyHeader(MessageHeader replyHeader) throws StateServerException {

        // For access message replies, check if server does not requires authentication, or indicates
        // that client is not authorized and throw the exception for the returned status code.
        if (getReplyMessageType() == MessageTypes.CLMSG_ACCESS_RPY_MSG &&
                (getReplyStatusCode() == MessageReplyStatusCodes.CLMSG_NOT_LICENSED
                || getReplyStatusCode() == MessageReplyStatusCodes.CLMSG_NOT_AUTHORIZED
                || getReplyStatusCode() == MessageReplyStatusCodes.CLMSG_AUTH_NOT_NEEDED)) {
            handleUnsuccessfulReplyStatus(getReplyStatusCode());
        }

        // Ensure we got the right message back.
        if (getReplyMessageType() != getExpectedMessageType())
            handleReplyMessageValidationFailure("Expected a reply message of type " + getExpectedMessageType() + " but received a message of type " + getReplyMessageType() + " with status code: " + (getReplyStatusCode() != null ? getReplyStatusCode().toString() : "none."));

        // Every non-null status reaches handleUnsuccessfulReplyStatus. Its base form throws;
        // subclasses override it to accept specific codes.
        if (getReplyStatusCode() != null)
            handleUnsuccessfulReplyStatus(getReplyStatusCode());
    }

    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        throw replyStatus.getStateServerException();
    }

    protected MessageTypes getExpectedMessageType() {
        return _requestMessage.getMessageType().getExpectedReply();
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

    /**
     * Always throws after logging, so callers never continue past a validation failure.
     */
    protected void handleReplyMessageValidationFailure(String failureDescription) throws StateServerException {
        LogManager.getLogger(getClass()).error(failureDescription);
        throw new StateServerException(StatusCodes.CANT_ACCESS, "Assert failure: " + failureDescription);
    }

    /**
     * Reads the live header, so it throws AssertionError after release.
     */
    public int getGatewayVersion() {
        return getReplyHeader().getParam2();
    }

    /**
     * Can be called more than once; only the first call recycles the header.
     */
    public void releaseResources() {
        if(_replyHeader!=null) {
            _replyHeader.recycle();
            _replyHeader = null;
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("Reply{");
        sb.append(" requestMessageType=").append(_requestMessage.getMessageType());
        sb.append(", replyMessageType=").append(_replyMessageType);
        sb.append(", key=").append(_key);
        sb.append(", rawReplyReturnCode=").append(_rawReplyReturnCode);
        sb.append(", replyStatusCode=").append(_replyStatusCode);
        sb.append('}');
        return sb.toString();
    }


}
