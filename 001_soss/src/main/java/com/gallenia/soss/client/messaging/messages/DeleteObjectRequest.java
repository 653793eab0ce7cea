/*
 * Builds a remove request for one key. Each constructor chooses a message type and a lock ticket,
 * then init builds a MessageHeader and stores it in the base class. The plain forms send
 * CLMSG_REMOVE_REQ_MSG with ticket 0, and the ticket form sends CLMSG_UNLK_REMOVE_REQ_MSG. The
 * reply is decoded into a DeleteObjectReply from the header read off the buffer.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * A request that removes an object from the data grid.
 */
public final class DeleteObjectRequest extends RequestBase<DeleteObjectReply>
{

    public DeleteObjectRequest(StateServerKey memoryMappedFileDescriptor, SocketAddress memoryMappedFileHomeAddress)
    {
        super(memoryMappedFileDescriptor);
        // This form never requests write-through, and it keeps the home address so that
        // getPreferredHost can route the request there.
        init(memoryMappedFileDescriptor, MessageTypes.CLMSG_REMOVE_REQ_MSG, 0, false);
        _memoryMappedFileHomeAddress = memoryMappedFileHomeAddress;
    }

    public DeleteObjectRequest(StateServerKey key, boolean enableAsyncWriteThrough)
    {
        super(key);
        init(key, MessageTypes.CLMSG_REMOVE_REQ_MSG, 0, enableAsyncWriteThrough);
    }

    public DeleteObjectRequest(StateServerKey key, int lockTicket, boolean enableAsyncWriteThrough)
    {
        super(key);
        init(key, MessageTypes.CLMSG_UNLK_REMOVE_REQ_MSG, lockTicket, enableAsyncWriteThrough);
    }

    private void init(StateServerKey key, MessageTypes messageType, int lockTicket, boolean enableAsyncWriteThrough) 
    {
        MessageHeader header = MessageHeader.get(messageType, key, 0, lockTicket);
        // param1 carries the write flags: it is CLMSG_WRITE_ENABLE_WT (32) when async
        // write-through is on, and 0 otherwise.
        int ulong_value = 0;
        if (enableAsyncWriteThrough)
        {
            ulong_value |= Constants.CLMSG_WRITE_ENABLE_WT;
        }
        header.setParam1(ulong_value);
        super.setMessageHeader(header);
    } 
  
    @Override
    public SocketAddress getPreferredHost()
    {
        // Returns null unless the memory-mapped-file constructor set the address.
        return _memoryMappedFileHomeAddress;
    }
    
    @Override
    public DeleteObjectReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new DeleteObjectReply(this, MessageHeader.get(in));
    }

    private SocketAddress _memoryMappedFileHomeAddress = null;

}
