/*
 * Holds the server's answer to an index query. After base header validation, a successful reply
 * sizes a byte array from the header's data length and records param2 as the gateway version. Key
 * lists are decoded from those bytes only when asked for.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;

public final class QueryReply extends ReplyBase<QueryRequest> {
    private int _readGatewayVersion = 0;
    private byte[] _bytes = null;
    private StateServerResult _operationStatus = StateServerResult.Success;

    public QueryReply(QueryRequest request, MessageHeader replyHeader) throws StateServerException {
        super(request, replyHeader);
        validateReplyHeader();

        if(this._operationStatus != StateServerResult.Success){
            return;
        }

        int dataLength = replyHeader.getDataLength();
        if (dataLength > 0) {
            // Stays null when the reply carries no data.
            _bytes = new byte[dataLength];
        }

        _readGatewayVersion = replyHeader.getParam2();
    }

    @Override
    public byte[] getBytes() {
        return this._bytes;
    }

    public StateServerKey[] getKeys() throws StateServerException {
        // Decodes the whole key list on every call; getNumKeys decodes it again, so a caller
        // needing both can use the returned array's length instead.
        SossKeyList list = SossKeyList.deserialize(_bytes);

        StateServerKey[] keys = new StateServerKey[list.getKeyCount()];

        int keyIndex = 0;
        for(StateServerKey key : list) {
            keys[keyIndex++] = key;
        }

        return keys;
    }

    public int getNumKeys() throws StateServerException {
        SossKeyList list = SossKeyList.deserialize(_bytes);
        return list.getKeyCount();
    }

}
