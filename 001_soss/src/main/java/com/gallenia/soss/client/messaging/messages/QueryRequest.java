/*
 * Builds a query message with no object key, from either an index collection with a match-all flag
 * or a blob, each with a count flag. The encoded index list is both the body and, through its
 * variable size, the header's data length, so the two stay in step. The reply is built from the
 * incoming header alone.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.RequestHandler;
import com.gallenia.soss.client.query.Blob;

import java.nio.ByteBuffer;

public final class QueryRequest extends RequestBase<QueryReply> {

    SossIndexList sossIndexList;

    /**
     * The data length is set before the header is attached, from the same list that serializeBody
     * writes.
     */
    public QueryRequest(int appId, boolean matchAll, IndexCollection indexCollection, boolean count) throws StateServerException {
        super(null);
        sossIndexList = SossIndexList.getForQuery(appId, matchAll, indexCollection, count);
        MessageHeader header = MessageHeader.get(com.gallenia.soss.client.messaging.messages.MessageTypes.CLMSG_INVOKE_REQ_MSG, appId);
        header.setDataLength(sossIndexList.getVariableSize());
        super.setMessageHeader(header);
    }

    public QueryRequest(int appId, Blob blob,  boolean count) throws StateServerException {
        super(null);
        sossIndexList = SossIndexList.getForQuery(appId, blob, count);
        MessageHeader header = MessageHeader.get(com.gallenia.soss.client.messaging.messages.MessageTypes.CLMSG_INVOKE_REQ_MSG, appId);
        header.setDataLength(sossIndexList.getVariableSize());
        super.setMessageHeader(header);
    }

    @Override
    protected void serializeBody(ByteBuffer buf) {
        sossIndexList.serialize(buf);
    }

    @Override
    protected int getMessageBodySize() {
        return sossIndexList.getVariableSize();
    }

    /**
     * Recycles the list once and sets it to null, so a repeated call skips it; the request must
     * not be serialized or sized afterwards, because both read the list.
     */
    @Override
    public void releaseResources() {
        if(sossIndexList != null) {
            sossIndexList.recycle();
            sossIndexList = null;
        }
        super.releaseResources();
    }

    @Override
    public QueryReply getReplyMessage(final RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new QueryReply(this,
                MessageHeader.get(in));
    }
}
