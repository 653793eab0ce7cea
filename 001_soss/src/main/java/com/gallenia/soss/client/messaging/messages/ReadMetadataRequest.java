/*
 * Builds the header for a metadata read of one key, optionally locking the object after the read.
 * It keeps the read options and the locking flag so the reply can consult them when it meets
 * not-found or locked statuses.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.ReadOptions;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;
import java.util.Set;

public final class ReadMetadataRequest extends RequestBase<ReadMetadataReply> {
    private Set<ReadOptions> _readOptions;
    private boolean _isLockingRequest;

    public ReadMetadataRequest(StateServerKey key, Set<ReadOptions> readOptions, boolean isLockingRequest,int existingLockTicket) {
        super(key);
        _readOptions = readOptions;
        _isLockingRequest = isLockingRequest;
        // The existing lock ticket is sent only for locking reads; a locking read with ticket 0
        // asks the header to set up a new ticket.
        final MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_READMETA_REQ_MSG, key, 0, isLockingRequest ? existingLockTicket : 0);
        if(isLockingRequest) {
            header.lockAfterRead();
            if(existingLockTicket==0) {
                header.setupNewLockTicket();
            }
        }


        // The sync-only option is looked at only when ReadRemoteObject is present.
        if(readOptions.contains(ReadOptions.ReadRemoteObject)) {
            header.enableRemoteStore(readOptions.contains(ReadOptions.ReadRemoteSyncOnly));
        }

        super.setMessageHeader(header);
    }


    Set<ReadOptions> getReadOptions() {
        return _readOptions;
    }

    public ReadMetadataReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new ReadMetadataReply(this, MessageHeader.get(in));
    }

    boolean isLockingRequest() {
        return _isLockingRequest;
    }
}
