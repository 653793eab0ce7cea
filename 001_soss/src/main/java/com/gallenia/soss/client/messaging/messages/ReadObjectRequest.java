/*
 * Builds the header for a read of one object, as a plain read or as a locking read, from a set of
 * ReadOptions that switch header features on. It also carries what the reply needs later: the
 * options for tolerated statuses, an optional object version to compare against, and an optional
 * caller buffer with its expand flag. setReadBuffer must be called before getReplyMessage for the
 * buffer to be used.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.ReadOptions;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;
import java.util.Set;

public final class ReadObjectRequest extends RequestBase<ReadObjectReply> {
    private Set<ReadOptions> _readOptions;
    private Integer _objectVersion = null;
    private boolean _isLockingRequest;
    private byte[] _buffer;
    private boolean _expandBuffer;

    public ReadObjectRequest(StateServerKey key, Set<ReadOptions> readOptions) {
        super(key);
        // Set before init because init reads isLockingRequest() to decide the locking header
        // flags.
        this._isLockingRequest = false;
        init(key,MessageTypes.CLMSG_READ_REQ_MSG, readOptions, 0);
    }

    public ReadObjectRequest(StateServerKey key, Set<ReadOptions> readOptions, int existingLockTicket) {
        super(key);
        this._isLockingRequest = true;
        init(key, MessageTypes.CLMSG_LK_READ_REQ_MSG, readOptions, existingLockTicket);
    }

    private void init(StateServerKey key, MessageTypes messageType, Set<ReadOptions> readOptions, int existingLockTicket) {
        this._readOptions = readOptions;
        final MessageHeader header = MessageHeader.get(messageType, key, 0, existingLockTicket);
        if (readOptions.contains(ReadOptions.SyncReadThrough))
            header.enableReadThrough(true);
        // If both read-through options are present, this call runs after the synchronous one.
        if (readOptions.contains(ReadOptions.AsyncReadThrough))
            header.enableReadThrough(false);
        if (readOptions.contains(ReadOptions.ReadThroughPoll))
            header.enableReadThroughPoll();
        if (isLockingRequest()) {
            header.lockAfterRead();
            if(existingLockTicket==0) {
                header.setupNewLockTicket();
            }
        }
        if(readOptions.contains(ReadOptions.ReadRemoteObject)) {
            header.enableRemoteStore(readOptions.contains(ReadOptions.ReadRemoteSyncOnly));
        }
        if(readOptions.contains(ReadOptions.ReadDigitalTwinStats)) {
            header.setParam2(0x00010000);
        }
        header.enableReadPartition(readOptions.contains(ReadOptions.ReadPartition));
        header.setHServerRequest(readOptions.contains(ReadOptions.HServerRequest));
        super.setMessageHeader(header);
    }

    /**
     * Records the version both in the header and here; when no data comes back, the reply compares
     * it with the returned version and either flags a match or throws.
     */
    public void validateObjectVersion(int objectVersion) {
        this._objectVersion = objectVersion;
        getRequestHeader().setObjectVersion(objectVersion);
    }

    Set<ReadOptions> getReadOptions() {
        return _readOptions;
    }

    public boolean isLockingRequest() {
        return _isLockingRequest;
    }

    Integer getObjectVersion() {
        return _objectVersion;
    }

    /**
     * Without an earlier setReadBuffer the buffer is null, and the reply allocates its own array.
     */
    public ReadObjectReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new ReadObjectReply(this, MessageHeader.get(in),_buffer,_expandBuffer);
    }

    public void setReadBuffer(byte[] buffer, boolean expandBuffer) {
        this._buffer = buffer;
        this._expandBuffer = expandBuffer;
    }
}
