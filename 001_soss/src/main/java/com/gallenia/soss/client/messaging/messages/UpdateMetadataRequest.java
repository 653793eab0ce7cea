/*
 * Builds the message that sends new client metadata for an object identified by key and lock
 * ticket. The metadata is converted to a SossObjMetadata body, and param1 asks the server to
 * unlock the object when releaseLock is set. The header's total length and getMessageBodySize both
 * use the body size, so they agree. The reply is built from the reply header alone.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * Updates client metadata for a locked object
 */
public final class UpdateMetadataRequest extends RequestBase<UpdateMetadataReply> {

    /**
     * Owned by this request: releaseResources recycles it and nulls the field, so a second release
     * does nothing.
     */
    SossObjMetadata _sossMetadata;

    public UpdateMetadataRequest(StateServerKey key, ObjectMetadata objMetadata, int lockTicket, boolean releaseLock) throws StateServerException {
        super(key);

        _sossMetadata = SossObjMetadata.get(objMetadata);

        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_UPDATEMETA_REQ_MSG, key, 0,lockTicket);
        header.setTimeoutSeconds(0);
        // 4096 requests unlocking the object after the update
        header.setParam1(releaseLock ? 4096 : 0);

        header.setTotalLength(_sossMetadata.size());
        super.setMessageHeader(header);
    }

    @Override
    protected void serializeBody(ByteBuffer buf) {
        _sossMetadata.serialize(buf);
    }

    @Override
    protected int getMessageBodySize() {
        return _sossMetadata.size();
    }

    @Override
    public void releaseResources() {
        if (_sossMetadata != null) {
            _sossMetadata.recycle();
            _sossMetadata = null;
        }
        super.releaseResources();
    }
    @Override
    public UpdateMetadataReply getReplyMessage(RequestHandler requestHandler, ByteBuffer buffer) throws StateServerException {
        // Only the header is read from the buffer; the reply constructor validates it.
        return new UpdateMetadataReply(this, MessageHeader.get(buffer));
    }
}
