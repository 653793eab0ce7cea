/*
 * Interprets the server's reply to a lock acquire-or-update request. When the request did not ask
 * to throw, an object-not-found or object-locked status is kept as the operation status instead of
 * failing; every other unsuccessful status still goes to the base class handler.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerResult;

public final class AcquireOrUpdateLockReply extends LockTicketReply<AcquireOrUpdateLockRequest> {

    private boolean _throwOnError = false;
    private StateServerResult _operationStatus = StateServerResult.Success;

    public AcquireOrUpdateLockReply(AcquireOrUpdateLockRequest request, MessageHeader replyHeader) throws StateServerException {
        super(request, replyHeader);
        // Copied from the request before validateReplyHeader runs, because the status handler
        // below reads this flag.
        _throwOnError = request.throwOnError();
        validateReplyHeader();
    }

    @Override
    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        if (replyStatus == MessageReplyStatusCodes.CLMSG_OBJ_NOT_FOUND && !this._throwOnError) {
            _operationStatus = StateServerResult.ObjectNotFound;
        } else if (replyStatus == MessageReplyStatusCodes.CLMSG_OBJ_LOCKED && !this._throwOnError) {
            _operationStatus = StateServerResult.ObjectAlreadyLocked;
        } else {
            super.handleUnsuccessfulReplyStatus(replyStatus);
        }
    }

    public StateServerResult getOperationStatus() {
        return _operationStatus;
    }
}
