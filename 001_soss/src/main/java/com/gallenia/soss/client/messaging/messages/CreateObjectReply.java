package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.PutResult;
import com.gallenia.soss.client.StateServerException;
import com.gallenia.soss.client.StatusCodes;

/**
 * Reply to a create request. It is validated in the constructor, so any instance that exists has
 * already passed validation.
 */
public final class CreateObjectReply extends LockTicketAndObjectVersionReply<CreateObjectRequest> {

    /*package*/ CreateObjectReply(CreateObjectRequest sentMessage, MessageHeader headerWithReplyData) throws StateServerException {
        super(sentMessage, headerWithReplyData);
        // An OBJ_ERROR status throws here, before the caller ever receives an instance.
        validateReplyHeader();
    }

    /*Validates the reply to a CreateObjectRequest. An OBJ_ERROR status means the object already exists;
    * an OBJ_LOCKED status is treated as a malformed reply.*/
    @Override
    protected void validateReplyHeader(MessageHeader header) throws StateServerException {
        if (getReplyStatusCode() == MessageReplyStatusCodes.CLMSG_OBJ_ERROR) {
            throw StatusCodes.OBJ_EXISTS.getStateServerException();
        } else if(getReplyStatusCode() == MessageReplyStatusCodes.CLMSG_OBJ_LOCKED){
            //the server should not return CLMSG_OBJ_LOCKED for a create request
            handleReplyMessageValidationFailure("Server indicates OBJ_LOCKED when it should have indicated OBJ_ERROR (object exists)");
        }
        // The base checks run after the create-specific statuses, so OBJ_EXISTS is thrown before
        // any generic failure.
        super.validateReplyHeader(header);
    }

    @Override
    protected MessageTypes getExpectedMessageType() {
        return MessageTypes.CLMSG_ACCESS_RPY_MSG;
    }

    public PutResult getPutResult(){
        //determine PutResult based on raw return code
        int rawCode = getRawReturnCode();
        if (rawCode == Constants.CLMSG_OBJ_CREATED)
            return PutResult.ObjectCreated;
        else if (rawCode == Constants.CLMSG_OBJ_UPDATED)
            return PutResult.ObjectUpdated;
        // Any raw code other than created or updated gives null, so callers must handle null.
        return null;
    }
}
