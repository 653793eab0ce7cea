package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

public final class ClearObjectsReply extends ReplyBase<ClearObjectsRequest> {

    ClearObjectsReply(ClearObjectsRequest requestMessage, MessageHeader replyHeader) throws StateServerException {
        super(requestMessage, replyHeader);
        validateReplyHeader();
    }

    @Override
    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        // Object-level statuses are reported as a reply validation failure rather than as object
        // errors. Any other status goes to the base handler.
        if (replyStatus.isObjectError()) {
            // There is an expectation that none of the object-level errors will ever be returned at the result of
            // a 'clear' operation
            this.handleReplyMessageValidationFailure("Unexpected return code returned from the server: " + replyStatus);
        } else {
            super.handleUnsuccessfulReplyStatus(replyStatus);
        }
    }
}
