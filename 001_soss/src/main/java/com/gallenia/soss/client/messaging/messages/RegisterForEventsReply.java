/*
 * Parses the grid's reply to an event registration and keeps the epoch and event cookie the server
 * returned. Validation fails when either value is zero. A wrong-client status is recorded as a
 * refused registration instead of being thrown, while other object-level errors fail validation.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

public final class RegisterForEventsReply extends ReplyBase<RegisterForEventsRequest> {

    private int _stateServerEpoch = 0;
    private long _stateServerEventCookie = 0;
    private boolean _isNewServer = false;
    private boolean _isRegistrationRefused = false;
    RegisterForEventsReply(RegisterForEventsRequest requestMessage, MessageHeader replyHeader) throws StateServerException {
        super(requestMessage, replyHeader);
        validateReplyHeader();
        // Epoch and cookie are copied under a lock shared by every instance; the new-server flag
        // is set only when the returned epoch differs from the field's current value.
        synchronized (RegisterForEventsReply.class.getClass())
        {
            _stateServerEventCookie = replyHeader.getCookie();
            if (_stateServerEpoch != replyHeader.getParam1())
            {
                _stateServerEpoch = replyHeader.getParam1();
                _isNewServer = true;
            }
        }
    }

    /**
     * The base checks run first, so a refused registration is recorded before the zero-epoch and
     * zero-cookie checks, and either zero value still fails.
     */
    protected void validateReplyHeader(MessageHeader replyHeader) throws StateServerException {
        super.validateReplyHeader(replyHeader);

        // Ensure we have a new epoch
        if (replyHeader.getParam1() == 0)
        {
            handleReplyMessageValidationFailure("epoch returned from StateServer is zero");
        }

        // Ensure we got a valid cookie
        if (replyHeader.getCookie() == 0)
        {
            handleReplyMessageValidationFailure("null cookie returned from StateServer for " + getRequestMessage().getMessageType() + " request.");
        }
    }

    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        if (replyStatus == MessageReplyStatusCodes.CLMSG_WRONG_CLIENT) {
            this._isRegistrationRefused = true;
        } else if (replyStatus.isObjectError()) {
            handleReplyMessageValidationFailure("Unexpected return code returned from the server: " + replyStatus);
        } else {
            super.handleUnsuccessfulReplyStatus(replyStatus);
        }
    }

    public boolean isNewServer() {
        return _isNewServer;
    }

    public long getStateServerEventCookie() {
        return _stateServerEventCookie;
    }


    public int getStateServerEpoch() {
        return _stateServerEpoch;
    }


    public boolean isRegistrationRefused() {
        return _isRegistrationRefused;
    }
}
