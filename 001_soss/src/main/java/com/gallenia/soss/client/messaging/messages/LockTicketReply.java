package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

import org.apache.logging.log4j.LogManager;

/**
 * Base class for reply from messages, that are successful when they return in LockTicket form.
 * A lockTicket is an int in the reply message that holds the lock ticket.
 * The method getLockTicket() is used to return the lock ticket.
 */

public abstract class LockTicketReply<Q extends RequestBase<?>> extends ReplyBase<Q> {

    /**
     * Field initializers run after ReplyBase's constructor returns, so the reply header is already
     * available. The code is captured once and never re-read.
     */
    int rawReturnCode = getRawReturnCode();
    MessageTypes requestMessageType;


    LockTicketReply(Q request, MessageHeader replyHeader)
            throws StateServerException {
        super(request, replyHeader);
        // Cached for isLockingRequest and for the error messages in getLockTicket.
        requestMessageType = request.getMessageType();
    }


    @Override
    protected void validateReplyHeader(MessageHeader replyHeader) throws StateServerException {
        super.validateReplyHeader(replyHeader);

        // On top of the base checks, the reply's key must equal the request's key. A mismatch goes
        // to the validation-failure handler.
        if (!getRequestMessage().getRequestHeader().keyEqualsKeyOf(replyHeader)) {
            handleReplyMessageValidationFailure("key in reply message ("
                    + replyHeader.getKeyAsString()
                    + ") doesn't match key in request ("
                    + getRequestMessage().getRequestHeader().getKeyAsString() + ")");
        }
    }


    /**
     * Returns the lock ticket for the reply's - could be any message
     */
    public int getLockTicket() {
        /* if the request is a locking request, we should have gotten a postive, good lock ticket. */

        if (isLockingRequest()) {
            // A valid ticket is positive with some bit set in 0x00ff0000. For example, 0x00010005
            // passes and 5 fails.
            if ((rawReturnCode > 0) && ((rawReturnCode & 0x00ff0000) != 0)) {
                return rawReturnCode;
            } else {
                // The log comes first because AssertionError is an Error: handlers for
                // StateServerException won't catch it.
                LogManager.getLogger(getClass()).error("getLockTicket found malformed lock ticket({}) for locking request({})",rawReturnCode, requestMessageType);
                throw new java.lang.AssertionError("getLockTicket found malformed lock ticket(" + rawReturnCode + ") for locking request(" + requestMessageType + ")");
            }
        } else {
            /* it wasn't a locking request, so we should have gotten a bogus return code, such as 0, from gateway. */
            if (rawReturnCode > 0) {
                LogManager.getLogger(getClass()).error("getLockTicket found good lock ticket({}) for non-locking request({})",rawReturnCode, requestMessageType );
                throw new java.lang.AssertionError("getLockTicket found good lock ticket(" + rawReturnCode + ") for non-locking request(" + requestMessageType + ")");
            }
            // Zero or negative codes are accepted for non-locking requests and all yield 0. Only a
            // positive code throws.
            return 0;
        }
    }

    /**
     * Used by the LockTicketReply.getLockTicket() method to verify that the user has not called getLockTicket() incorrectly.
     */
    protected boolean isLockingRequest() {
        // Subclasses may override this to change which requests count as locking.
        return requestMessageType.isLockingRequest();
    }

}
