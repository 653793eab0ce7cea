/*
 * Reply to an InvokeRequest. The constructor validates the header and allocates a body array sized
 * to the header's data length. Each getter parses that array into an InvokeResultStruct on first
 * use and reuses it afterwards. The app id taken from the request picks the custom serializer used
 * for an SMI result.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.util.CustomSerializerMap;

public final class InvokeReply extends ReplyBase<InvokeRequest> {

    /**
     * Parsed body, null until the first getter call; every getter checks it before parsing, so
     * later getters reuse the first parse.
     */
    InvokeResultStruct struct = null;
    private byte[] _bytes = null;
    private int appId;

    public InvokeReply(InvokeRequest request, MessageHeader replyHeader, int appId) throws StateServerException {
        super(request, replyHeader);
        validateReplyHeader();
        int dataLength = replyHeader.getDataLength();
        // With a data length of zero or less, no array is allocated and getBytes returns null.
        if (dataLength > 0) {
            _bytes = new byte[dataLength];
        }
        this.appId = appId;
    }

    @Override
    public byte[] getBytes() {
        // Returns the array allocated in the constructor itself, not a copy; its contents are what
        // the getters parse.
        return _bytes;
    }

    public StateServerKey getResultKey() throws StateServerException {
        if (struct == null) {
            struct = InvokeResultStruct.deserialize(_bytes);
        }
        return struct.getResultsKey();
    }

    public StateServerKey getExceptionsKey() throws StateServerException {
        if (struct == null) {
            struct = InvokeResultStruct.deserialize(_bytes);
        }
        return struct.getExceptionsKey();
    }

    public int getNumSuccessful() throws StateServerException {
        if (struct == null) {
            struct = InvokeResultStruct.deserialize(_bytes);
        }
        return struct.getNumSuccessful();
    }

    public int getNumFailed() throws StateServerException {
        if (struct == null) {
            struct = InvokeResultStruct.deserialize(_bytes);
        }
        return struct.getNumFailed();
    }

    public boolean isSMIReply(){
        if (struct == null) {
            struct = InvokeResultStruct.deserialize(_bytes);
        }
        return struct.isSMIResult();
    }

    public Object getSMIResult(){
        if (struct == null) {
            struct = InvokeResultStruct.deserialize(_bytes);
        }
        // The serializer registered for this reply's app id is handed to the struct to decode the
        // result bytes that follow its fixed fields.
        return struct.getResult(CustomSerializerMap.getInstance().get(appId));
    }

    public int getAppId(){
        return appId;
    }
}
