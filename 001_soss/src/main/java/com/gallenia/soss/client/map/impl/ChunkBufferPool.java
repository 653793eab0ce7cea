/*
 * Lends ChunkBuffers of one size and kind, with a semaphore capping how many are out at once and a
 * queue with no set bound keeping returned buffers for reuse. getBuffer takes a permit, then
 * reuses an idle buffer or allocates a new one. releaseBuffer gives the permit back and either
 * puts the buffer back in the queue or discards it. freeMemory drops every idle buffer, deleting
 * those backed by memory-mapped files.
 */
package com.gallenia.soss.client.map.impl;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread-safe buffer pool to reuse buffers for BulkLoader
 */
public class ChunkBufferPool {
    private final int maxNumberOfBuffersToUse;
    private final int bufferSize;
    private final boolean useMemoryMappedFile;
    private final BlockingQueue<ChunkBuffer> buffers = new LinkedBlockingDeque<ChunkBuffer>();
    private final Semaphore availableBuffers;
    private static final Logger _logger = LogManager.getLogger(ChunkBufferPool.class);

    public ChunkBufferPool(int maxNumberOfBuffersToUse, int bufferSize, boolean useMemoryMappedFile) {
        this.maxNumberOfBuffersToUse = maxNumberOfBuffersToUse;
        this.bufferSize = bufferSize;
        this.useMemoryMappedFile = useMemoryMappedFile;
        availableBuffers = new Semaphore(maxNumberOfBuffersToUse);
    }

    /**
     * getBuffer holds the pool monitor while it blocks in acquire, so other borrowers wait behind
     * it; releaseBuffer is not synchronized, which lets a release supply the permit being waited
     * for.
     */
    public synchronized ChunkBuffer getBuffer() throws InterruptedException {
        availableBuffers.acquire();

        ChunkBuffer byteBuffer = buffers.poll();
        if (byteBuffer == null) {
            byteBuffer = allocateBuffer(bufferSize);
        }

        byteBuffer.setInUse(true);
        return byteBuffer;
    }

    void releaseBuffer(ChunkBuffer toRelease) {
        // The permit is returned even when the buffer is discarded, so discarding never lowers the
        // lending limit.
        availableBuffers.release();

        ByteBuffer innerBuffer = toRelease.getBuffer();
        // A buffer of the other kind, one without storage, or one smaller than bufferSize is not
        // reused; in a memory-mapped pool, a buffer that was never attached counts as having no
        // storage.
        if((toRelease.isMemoryMappedFile() != this.useMemoryMappedFile || innerBuffer == null || innerBuffer.capacity() < bufferSize)) {
            _logger.info("Discarding buffer(2):"+bufferSize+"-"+toRelease);
            toRelease.deallocateMMF();
            return;
        }

        innerBuffer.limit(innerBuffer.capacity());
        innerBuffer.rewind();
        // The deque is created without a capacity, so offer fails only once it holds
        // Integer.MAX_VALUE entries.
        if(!buffers.offer(toRelease)) {
            _logger.info("Discarding buffer(1):"+bufferSize+"-"+toRelease);
            toRelease.deallocateMMF();
        }
    }

    /**
     * Deallocates MMF for all ChunkBuffers in this pool
     */
    synchronized void freeMemory() {
        ChunkBuffer buffer;
        // Idle buffers hold no permits, so draining them leaves the lending limit as it was; later
        // requests allocate new buffers.
        while((buffer = buffers.poll()) != null) {
            buffer.deallocateMMF();
        }
    }

    protected ChunkBuffer allocateBuffer(int size) {
        ChunkBuffer chunkBuffer;
        if (useMemoryMappedFile) {
            chunkBuffer = new ChunkBuffer();
        } else {
            chunkBuffer = new ChunkBuffer(ByteBuffer.allocate(size));
        }
        chunkBuffer.setPool(this);
        return chunkBuffer;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public boolean getUseMemoryMappedFiles() {
        return useMemoryMappedFile;
    }

    public int getMaxNumberOfBuffersToUse() {
        return maxNumberOfBuffersToUse;
    }

    @Override
    public String toString() {
        return "ChunkBufferPool{" +
                "maxNumberOfBuffersToUse=" + maxNumberOfBuffersToUse +
                ", bufferSize=" + bufferSize +
                ", useMemoryMappedFile=" + useMemoryMappedFile +
                ", memoryInUse=" + (maxNumberOfBuffersToUse - availableBuffers.availablePermits()) * bufferSize +
                ", memoryAvailable=" + availableBuffers.availablePermits() * bufferSize +
                ", memoryIdle = " + buffers.size() * bufferSize +
                '}';
    }
}
