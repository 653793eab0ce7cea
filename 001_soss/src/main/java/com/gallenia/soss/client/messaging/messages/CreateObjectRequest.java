package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.CreateInfo;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.ObjectPreemptionPriority;
import com.gallenia.soss.client.StateServerException;
import com.gallenia.soss.client.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * A representation of a request to create an object in a SOSS session.
 */
public final class CreateObjectRequest extends RequestWithBody<CreateObjectReply> {

    /**
     * Present only for keys that carry a key string; it is written after the object data.
     */
    ExtendedDataBlock extBlock;
    
    /**
     * Present only when metadata was passed in; it is written ahead of the object data.
     */
    SossObjMetadata objMetadata;

    /**
     * Creates a new request message with the specified key, data and create options for a new object.
     *
     * @param key                   The key under which the client wishes to store this object.
     * @param createInfo              Optional. Object-create parameters.
     * @param data                  An array of bytes representing the object data to be stored.
     * @param dataOffset            The offset within data where the bytes to be keyed begin.
     * @param dataLength            The number of bytes from data to be keyed.
     * @param lockActiveView        Whether the object is stored with a locking store request.
     * @throws StateServerException If one of the parameters is not valid (e.g. null).
     */
    public CreateObjectRequest(StateServerKey key, CreateInfo createInfo, byte[] data, int dataOffset, int dataLength, boolean lockActiveView)
            throws StateServerException
    {
        // Sends no metadata and uses neither the server clock nor the parser bypass.
        this(key, createInfo, data, dataOffset, dataLength, null, false, false, lockActiveView);
    }
    
    public CreateObjectRequest(StateServerKey key, CreateInfo createInfo, byte[] data, int dataOffset, int dataLength,
                         ObjectMetadata metadata, boolean useStateServerClock, boolean bypassParser)
        throws StateServerException 
    {
        // Always sends the non-locking store message type.
        this(key, createInfo, data, dataOffset, dataLength, metadata, 
             useStateServerClock, bypassParser, false);
    }

    CreateObjectRequest(StateServerKey key, CreateInfo createInfo, byte[] data, int dataOffset, int dataLength,
                         ObjectMetadata metadata, boolean useStateServerClock, boolean bypassParser,
                         boolean lockActiveView)
            throws StateServerException {
        // The header data length counts only the object bytes. The metadata and key-string blocks
        // are added on top in getMessageBodySize.
        MessageHeader hdr = MessageHeader.get(
                lockActiveView ? MessageTypes.CLMSG_LK_STORE_REQ_MSG 
                               : MessageTypes.CLMSG_STORE_REQ_MSG, 
                key, dataLength, 0);
        // Option bits are ORed together. 0x10 is set exactly when a metadata block goes into the
        // body, 0x08 when useStateServerClock is true, and 0x20 when bypassParser is true.
        int options = 0;
        
        if (metadata != null) {
            objMetadata = SossObjMetadata.get(metadata);
            options |= 0x10;
        }
        
        if (useStateServerClock) {
            options |= 0x08;
        }
        
        if (bypassParser) {
            options |= 0x20;
        }

        // With no createInfo the object gets a 1200-second sliding timeout. It is not preemptable,
        // replication is allowed, the options are the bits computed above, and the interval is 0.
        if(createInfo == null) {
            //we still want to set the default options even if createInfo is null
            hdr.setTimeoutSeconds(1200 /* 20 minutes */);
            hdr.setCreateOptions(
                    false,
                    false, /* preemptable */
                    true /* allowReplication */,
                    options, 0);
        } else {
            hdr.setTimeoutSeconds(createInfo.getTimeoutSeconds());
            // The backing store mode value shares the options word with the bits above, so its
            // bits must not overlap 0x08, 0x10 or 0x20.
            options |= createInfo.getBackingStoreMode().value();
            hdr.setCreateOptions(
                    createInfo.isAbsoluteTimeout(),
                    createInfo.getPreemptionPriority() != ObjectPreemptionPriority.NotRemovable,
                    createInfo.isReplicationAllowed(),
                    options,
                    createInfo.getBackingStoreIntervalSeconds(),
                    createInfo.getDependencies());
        }

        // Only string-based keys get the extended block; other keys add nothing to the body.
        if (key.hasKeyString()) {
            extBlock = new ExtendedDataBlock(key.getKeyString());
        } 

        super.setMessageHeader(hdr);
        // The caller's array is passed as is. Only dataOffset..dataOffset+dataLength is sent.
        super.setRequestMessageBody(data, dataOffset, dataLength);
    }

    @Override
    public CreateObjectReply getReplyMessage(RequestHandler handler, ByteBuffer replyMessage) throws StateServerException {
        CreateObjectReply rpy = new CreateObjectReply(this, MessageHeader.get(replyMessage));        
        return rpy;
    }

    @Override
    protected int getMessageBodySize() {
        // This sum must match exactly what serializeBody writes, or the body length disagrees with
        // the bytes sent.
        int size = super.getMessageBodySize();
        if (extBlock != null) {
            size += extBlock.getSize();
        }
        if (objMetadata != null) {
            size += objMetadata.size();
        }
        return size;
    }

    @Override
    public void serializeBody(ByteBuffer buf) {
        // Body order is metadata, then object data, then the key-string block.
        if (objMetadata != null) {
            objMetadata.serialize(buf);
        }
        super.serializeBody(buf);
        if (extBlock != null) {
            extBlock.serialize(buf);
        }
    }
}
