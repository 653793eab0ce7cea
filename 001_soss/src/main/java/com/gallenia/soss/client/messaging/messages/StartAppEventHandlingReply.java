/*
 * Reply to a start-event-handling request. It validates the reply header, records the server epoch
 * from header parameter 1 and treats an object-level error status as a failed reply validation
 * rather than passing it to the base handling.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

/**
 * A reply from the state server which reports the status of a call to <code>StartEventHandling</code>.
 */
public final class StartAppEventHandlingReply extends ReplyBase<StartAppEventHandlingRequest> {

    private int _stateServerEpoch;

    StartAppEventHandlingReply(StartAppEventHandlingRequest requestMessage, MessageHeader replyHeader)
        throws StateServerException {
        super(requestMessage, replyHeader);

        validateReplyHeader();
        // Read only after validateReplyHeader, so the epoch comes from a header that has passed
        // validation.
        _stateServerEpoch = replyHeader.getParam1();
    }

    @Override
    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        // An object error is unexpected for this request, so it is reported as a validation
        // failure; every other unsuccessful status goes to the base class.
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
