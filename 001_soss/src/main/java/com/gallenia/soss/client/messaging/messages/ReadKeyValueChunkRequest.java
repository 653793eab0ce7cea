/*
 * Builds the request that asks the grid for a chunk of key/value pairs named by a serialized key
 * list, and turns the answer into a ReadKeyValueChunkReply. The constructor sets the header and
 * body in one pass. When the target ChunkBuffer is a memory-mapped file, header flags ask for the
 * file to be returned, and an already initialized file's descriptor is written ahead of the key
 * list so the file can be reused. The buffer and expand flag are kept only to pass on to the
 * reply.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.map.impl.ChunkBuffer;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * Request message sent from the client to the grid to retrieve a chunk of key/value pairs.
 */
public final class ReadKeyValueChunkRequest extends RequestWithBody<ReadKeyValueChunkReply> {
    private ChunkBuffer buffer;
    /**
     * Byte size the serialized descriptor must fill at the front of the body; the constructor
     * throws if serialization writes any other count.
     */
    private static final int KEY_LENGTH = 40;
    private boolean expandBuffer;

    public ReadKeyValueChunkRequest(StateServerKey key, ByteBuffer keylist, ChunkBuffer buffer, boolean expandBuffer) {
        final MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_READ_REQ_MSG, key, 0, 0);
        header.setHServerRequest(true);
        super.setMessageHeader(header);
        ByteBuffer modifiedKeylist = keylist;
        this.buffer = buffer;
        if(buffer != null && buffer.isMemoryMappedFile()) {
            getRequestHeader().returnMemoryMappedFile(true);
            if(buffer.isMemoryMappedFileInitialized()) {
                getRequestHeader().reuseMemoryMappedFile(true);
                // Prefix the key list with the descriptor of the already initialized memory mapped file
                modifiedKeylist = ByteBuffer.allocate(keylist.limit()+KEY_LENGTH);
                SossObjKey descriptor = new SossObjKey(buffer.getMemoryMappedFileDescriptor());
                descriptor.serialize(modifiedKeylist);
                if(modifiedKeylist.position()!=KEY_LENGTH) {
                    throw new RuntimeException("Key length does not match");
                }
                // rewind resets the key list's position to zero, so put copies it from its start
                // up to its limit, right after the 40-byte descriptor.
                keylist.rewind();
                modifiedKeylist.put(keylist);
            } else {
                getRequestHeader().reuseMemoryMappedFile(false);
            }
        }
        super.setRequestMessageBody(modifiedKeylist.array(), 0, modifiedKeylist.limit());
        header.setTotalLength(this.getMessageBodySize());
        header.setDataLength(modifiedKeylist.limit());
        // Data length counts the whole body, while param3 keeps the length of the key list alone;
        // with a 200-byte key list and a reused file, data length is 240 and param3 is 200, and
        // without reuse both are 200.
        header.setParam3(keylist.limit());
        this.expandBuffer = expandBuffer;
    }

    public ReadKeyValueChunkReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new ReadKeyValueChunkReply(this, MessageHeader.get(in), buffer,expandBuffer,handler.getHostAddress());
    }

    /**
     * Unlike the overload above, this one takes the expand flag from this call's argument, which
     * shadows the field the constructor stored.
     */
    public ReadKeyValueChunkReply getReplyMessage(RequestHandler handler, ByteBuffer in, boolean expandBuffer) throws StateServerException {
        return new ReadKeyValueChunkReply(this, MessageHeader.get(in),buffer,expandBuffer,handler.getHostAddress());
    }
}
