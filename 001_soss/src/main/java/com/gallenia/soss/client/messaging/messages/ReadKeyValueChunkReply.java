/*
 * Interprets the reply to a key-value chunk read and settles which buffer holds the data. If the
 * server answers through a memory mapped file, the body is a descriptor, and getReadBuffer maps
 * that file or reuses an existing mapping. Otherwise the caller's buffer is reused when it is
 * large enough, or replaced by a new heap buffer. Not-found and locked replies become an operation
 * status instead of going to the base handler.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.map.impl.ChunkBuffer;
import com.gallenia.soss.client.memorymappedfiles.MemoryMappedFiles;
import com.gallenia.soss.client.messaging.StatusCodes;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public final class ReadKeyValueChunkReply extends ReplyBase<ReadKeyValueChunkRequest> {
    /**
     * Size in bytes that a memory mapped file descriptor must have.
     */
    private static final int KEY_LENGTH = 40;
    private byte[] _bytes = null;
    /**
     * Initialized before validateReplyHeader runs, so a status set by
     * handleUnsuccessfulReplyStatus survives; any status other than Success ends the constructor
     * early.
     */
    private StateServerResult _operationStatus = StateServerResult.Success;
    private int _dataLength;
    private ChunkBuffer _buffer;
    private boolean memoryMappedFileReturned = false;
    private SocketAddress _hostAddress;

    public ReadKeyValueChunkReply(ReadKeyValueChunkRequest request, MessageHeader replyHeader,
                                  ChunkBuffer buffer, boolean expandBuffer, SocketAddress hostAddress) throws StateServerException {
        super(request, replyHeader);
        validateReplyHeader();

        if(this._operationStatus != StateServerResult.Success){
            return;
        }

        _hostAddress = hostAddress;
        _dataLength = replyHeader.getDataLength();
        // Only a negative length is rejected; zero passes.
        if (_dataLength < 0)
            throw new StateServerException(StatusCodes.OP_FAILED, "Body should not be empty for key-value chunk read request.");

        // A memory mapped reply needs a memory mapped buffer from the caller; the body array then
        // holds the descriptor that getReadBuffer reads.
        if(replyHeader.isMemoryMappedFile()) {

            if(!buffer.isMemoryMappedFile()) {
                throw new StateServerException(StatusCodes.OP_FAILED, "Memory mapped file not provided.");
            }

            _bytes = new byte[_dataLength] ;
            memoryMappedFileReturned = true;
            _buffer = buffer;

        } else {
            // A memory mapped buffer is not used for inline data, so it is released and replaced
            // by a heap buffer of exactly the data length.
            if(buffer != null && buffer.isMemoryMappedFile()) {

                buffer.release();
                _buffer = new ChunkBuffer(ByteBuffer.allocate(_dataLength));

            } else if(buffer != null && buffer.getBuffer().capacity() >= _dataLength) {

                // Reuses the buffer when its capacity suffices, limiting it to the data; e.g.
                // capacity 4096 and length 1000 give limit 1000, while length 5000 without
                // expandBuffer throws.
                _buffer = buffer;
                _buffer.getBuffer().limit(_dataLength);

            } else if(expandBuffer) {

                // The old buffer is released before its replacement is allocated.
                if(buffer != null)
                    buffer.release();

                _buffer = new ChunkBuffer(ByteBuffer.allocate(_dataLength));

            }else {
                throw new StateServerException(StatusCodes.OP_FAILED,
                        "Buffer is not big enough to hold the server response. Server data = " + _dataLength +
                                "; Buffer capacity = " + buffer.getBuffer().capacity());
            }

            // The body array is the chosen buffer's backing array, so it shares storage with the
            // buffer that getReadBuffer returns.
            _bytes  = _buffer.getBuffer().array();
        }
    }

    @Override
    protected void validateReplyHeader(MessageHeader replyHeader) throws StateServerException {
        super.validateReplyHeader(replyHeader);
    }

    @Override
    protected void handleUnsuccessfulReplyStatus(MessageReplyStatusCodes replyStatus) throws StateServerException {
        // Not-found and locked are recorded as results for the caller to check; other failures go
        // to the base class.
        if(replyStatus ==  MessageReplyStatusCodes.CLMSG_OBJ_NOT_FOUND)
            this._operationStatus = StateServerResult.ObjectNotFound;
        else if(replyStatus == MessageReplyStatusCodes.CLMSG_OBJ_LOCKED)
            this._operationStatus = StateServerResult.ObjectAlreadyLocked;
        else
            super.handleUnsuccessfulReplyStatus(replyStatus);
    }

    /**
     * In memory mapped mode it first checks the descriptor size and that the buffer is memory
     * mapped, then remaps only when the buffer has no mapping or is mapped for a different
     * descriptor key, so repeated reads of the same file keep the mapping; otherwise it returns
     * the chunk buffer chosen in the constructor.
     */
    public ChunkBuffer getReadBuffer() throws StateServerException {

        if(memoryMappedFileReturned) {

            if(_bytes.length != KEY_LENGTH)
                throw new StateServerException(StatusCodes.OP_FAILED,  "MMF descriptor has the wrong size (" + _bytes.length + ").");

            SossObjKey descriptor = new SossObjKey();
            descriptor.set(new ObjectArray(_bytes, 0, _bytes.length));

            if(!_buffer.isMemoryMappedFile())
                throw new StateServerException(StatusCodes.OP_FAILED, "Memory map filed returned but not requested");

            if(!_buffer.isMemoryMappedFileInitialized() ||
                    (_buffer.isMemoryMappedFileInitialized() && !new StateServerKey(descriptor).equals(_buffer.getMemoryMappedFileDescriptor()))) {

                // The old mapping is dropped before a new one is opened; an IOException while
                // opening becomes OP_FAILED.
                _buffer.deallocateMMF();

                ByteBuffer memoryMappedBuffer;
                try {
                    memoryMappedBuffer = MemoryMappedFiles.getBuffer(_bytes);
                }
                catch (IOException e) {
                    throw new StateServerException(StatusCodes.OP_FAILED,  "Cannot access memory mapped file." , e);
                }

                // Stores the descriptor key and host address with the mapping; the key is what the
                // comparison above checks on the next call.
                _buffer.initializeMemoryMappedFile(new StateServerKey(descriptor), memoryMappedBuffer, this._hostAddress);
            }
        }

        return _buffer;
    }

    @Override
    public byte[] getBytes() {
        return this._bytes;
    }

    public StateServerResult getOperationStatus() { return this._operationStatus; }
    public int getDataLength(){ return _dataLength; }
}
