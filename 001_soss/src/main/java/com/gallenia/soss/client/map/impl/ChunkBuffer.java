/*
 * Holds the byte storage for one chunk. The storage is either a heap ByteBuffer given at
 * construction or a memory-mapped file whose descriptor, home host and buffer are attached later
 * by initializeMemoryMappedFile. release returns a pooled instance to its ChunkBufferPool.
 * deallocateMMF deletes the file on the server through a DeleteObjectRequest and clears the
 * references.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.messages.DeleteObjectRequest;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class ChunkBuffer {
    private ChunkBufferPool pool;

    private ByteBuffer buffer;
    private StateServerKey memoryMappedFileDescriptor;
    private SocketAddress memoryMappedFileHomeHost;
    private final boolean memoryMappedFile;
    /**
     * Set by the pool when the buffer is handed out and cleared on release, so a second release of
     * the same loan is ignored.
     */
    private boolean inUse = false;

    public ChunkBuffer() {
        this.memoryMappedFile = true;
    }

    public ChunkBuffer(ByteBuffer buffer) {
        this.memoryMappedFile = false;
        this.buffer = buffer;
    }

    public void initializeMemoryMappedFile(StateServerKey memoryMappedFileDescriptor, ByteBuffer buffer, SocketAddress homeAddress) {
        // A file can be attached only once: a heap instance built with a non-null buffer, or an
        // instance with a file already attached, is rejected.
        if(this.buffer != null || this.memoryMappedFileDescriptor != null)
            throw new RuntimeException("MemoryMappedFile is not empty.");

        this.memoryMappedFileDescriptor = memoryMappedFileDescriptor;
        this.memoryMappedFileHomeHost = homeAddress;
        this.buffer = buffer;
    }

    public boolean isMemoryMappedFile() {
        return memoryMappedFile;
    }

    public boolean isMemoryMappedFileInitialized() {
        return memoryMappedFileDescriptor != null;
    }

    public StateServerKey getMemoryMappedFileDescriptor() {
        return memoryMappedFileDescriptor;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Returns this buffer back to the pool and makes it ready for reuse
     */
    public synchronized void release() {
        // Every instance made by ChunkBufferPool.allocateBuffer has a pool set, so only instances
        // built elsewhere take the deallocation branch.
        if (pool != null) {
            if (!inUse) {
                return;
            }
            inUse = false;
            pool.releaseBuffer(this);
        } else {
            //will destroy MMF
            deallocateMMF();
        }
    }

    public void deallocateMMF() {
        // Heap instances and file instances with nothing attached pass through unchanged.
        if (memoryMappedFile && memoryMappedFileDescriptor != null) {
            try {
                final ClientConnectionChannel clientConnectionChannel = ClientConnectionChannel.getInstance();
                clientConnectionChannel.send(new DeleteObjectRequest(memoryMappedFileDescriptor, memoryMappedFileHomeHost));
            } catch (StateServerException e) {
                // On failure the fields are kept, so a later call sends the delete again.
                throw new RuntimeException("Failed to deallocate MMF. MMF descriptior = " + memoryMappedFileDescriptor + "; MMF home host = " + memoryMappedFileHomeHost, e);
            }
            // Clearing the descriptor makes any repeat call do nothing.
            buffer = null;
            memoryMappedFileDescriptor = null;
            memoryMappedFileHomeHost = null;
        }
    }

    void setPool(ChunkBufferPool pool) {
        this.pool = pool;
    }

    void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    @Override
    public String toString() {
        return "ChunkBuffer{" +
                "pool=" + pool +
                ", buffer=" + buffer +
                ", memoryMappedFileDescriptor=" + memoryMappedFileDescriptor +
                ", memoryMappedFileHomeHost=" + memoryMappedFileHomeHost +
                ", memoryMappedFile=" + memoryMappedFile +
                ", inUse=" + inUse +
                '}';
    }
}
