/*
 * Wraps the server's reply to a put request, which arrives as an access reply. For put calls,
 * validation first turns success return codes into a PutResult and rewrites them to 1 before the
 * superclass checks the header. The locking behaviour comes from the flag passed by the caller.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.PutResult;
import com.gallenia.soss.client.da.StateServerException;

public final class PutObjectReply extends LockTicketAndObjectVersionReply<PutObjectRequest> {
    boolean isPutCall;
    boolean isLockingRequest;
    PutResult result; // PutObjectRequest uses an Access reply; its return code indicates what the result was
    PutObjectReply(PutObjectRequest request, MessageHeader replyHeader, boolean isPutCall, boolean isLockingRequest)
            throws StateServerException{
        super(request, replyHeader);
        this.isPutCall = isPutCall;
        this.isLockingRequest = isLockingRequest;
        // Runs after both flags are assigned, so the override below sees the caller's isPutCall.
        validateReplyHeader();
    }

    @Override
    protected void validateReplyHeader(MessageHeader replyHeader) throws StateServerException {
        if(isPutCall){
            // Codes 2, 3, 6, 7 and 8 become a PutResult and the code becomes 1, so 6 gives
            // ObjectCreatedLocalOnly; any other code leaves result null and the code unchanged.
            switch(rawReturnCode){
                // Not-found leaves result null and keeps -21 for the superclass check.
                case -21:  //OBJECT_NOT_FOUND
                    result = null;
                    break;
                case 2: //SOS_OP_CREATED
                    result = PutResult.ObjectCreated;
                    rawReturnCode=1;
                    break;
                case 3: //SOS_OP_MODIFIED
                    result=PutResult.ObjectUpdated;
                    rawReturnCode=1;
                    break;
                case 6: //SOS_OP_CREATED_NO_REPLICATION
                case 7: //SOS_OP_CREATED_ZERO_REPLICATION
                    result=PutResult.ObjectCreatedLocalOnly;
                    rawReturnCode=1;
                    break;
                case 8: //SOS_OP_MODIFIED_NO_REPLICATION
                    result=PutResult.ObjectUpdatedLocalOnly;
                    rawReturnCode=1;
                    break;
            }
        }
        super.validateReplyHeader(replyHeader);
    }
    /**
     * Reads the current raw return code: 2 gives ObjectCreated, 3 gives ObjectUpdated, and any
     * other value gives null.
     */
    public PutResult getPutResult(){
        int result = this.getRawReturnCode();
        if(result==2){
            return PutResult.ObjectCreated;
        }else if (result==3){
            return PutResult.ObjectUpdated;
        }  else{
            return null;
        }
    }

    /**
     * Reports the flag given at construction rather than the message type's own locking flag.
     */
    @Override
    protected boolean isLockingRequest() {
        return isLockingRequest;
    }
}
