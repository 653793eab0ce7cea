/*
 * Reply to a stop-event-handling request. It validates the header, keeps the server epoch from
 * header parameter 1 and reports an object-level error status as a failed validation instead of
 * passing it to the base status handling.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

/**
 * state server's reply to a call to <code>StopEventHandling</code>.
 */
public final class StopAppEventHandlingReply extends ReplyBase<StopAppEventHandlingRequest> {

    private int _stateServerEpoch;

    StopAppEventHandlingReply(StopAppEventHandlingRequest requestMessage, MessageHeader replyHeader)
        throws StateServerException{
        super(requestMessage, replyHeader);

        validateReplyHeader();
        // Read after validateReplyHeader, so it is taken only from a header that passed
        // validation.
        _stateServerEpoch = replyHeader.getParam1();
    }

    @Override
    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        // Non-object errors are handled by the base class.
        if (replyStatus.isObjectError()) {
            handleReplyMessageValidationFailure("Unexpected return code returned from the server: " + replyStatus);
        } else{
            super.handleUnsuccessfulReplyStatus(replyStatus);
        }
    }

    public int getStateServerEpoch() {
        return _stateServerEpoch;
    }
}
