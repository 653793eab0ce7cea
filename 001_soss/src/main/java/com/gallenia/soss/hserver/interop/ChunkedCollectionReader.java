package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.map.impl.ChunkBuffer;
import com.gallenia.soss.client.map.impl.ChunkBufferPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This is an abstract class that is providing OM collection chunk traversal 
 * functionality that serves as a foundation for the 
 * {@link com.gallenia.soss.hserver.interop.DataGridChunkedCollectionReader}.
 * 
 * @param <KEY> type of the keys
 * @param <VALUE> type of the values
 * @param <CHUNK_IDENTIFIER> type of the chunk identifiers that uniquely identifies the chunk and/or 
 *                           content associate with it.
 * 
 */
public abstract class ChunkedCollectionReader<KEY, VALUE, CHUNK_IDENTIFIER> extends KeyValueProducer<KEY, VALUE> {

    /**
     * Taken from the pool's buffer size; a chunk may be smaller but never larger.
     */
    private int maximumChunkSize;
    private int readTimeoutMilliseconds;
    private int numberOfChunksToReadAhead;

    /**
     * Advanced on every resetAndRead, so chunks are numbered 0, 1, 2 in the order
     * nextChunkIdentifier returned them.
     */
    private int currentChunkIndex = 0;

    /**
     * Chunks are served FIFO in the order their reads were scheduled, even if reads finish out of
     * order.
     */
    private LinkedBlockingQueue<InputChunk> buffers = new LinkedBlockingQueue<InputChunk>();
    /**
     * Null before startReading, when the collection is empty, and after the last chunk.
     */
    private InputChunk servingChunk = null;
    
    private ChunkBufferPool chunkBufferPool;

    /**
     * Both values are in nanoseconds from System.nanoTime; the getters return them unconverted.
     */
    private long totalWaitingTime = 0;
    private long maxWaitingTime = 0;

    /**
     * Initializes chunked collection reader
     *
     * @param chunkBufferPool        a buffer pool
     * @param readTimeoutMilliseconds number of milliseconds till the read times out.
     */
    public ChunkedCollectionReader(ChunkBufferPool chunkBufferPool, int readTimeoutMilliseconds) {
        // Timeouts below one millisecond are rejected.
        if (readTimeoutMilliseconds < 1) {
            throw new IllegalArgumentException("readTimeoutMilliseconds:" + readTimeoutMilliseconds);
        }
        this.maximumChunkSize = chunkBufferPool.getBufferSize();
        this.readTimeoutMilliseconds = readTimeoutMilliseconds;
        // One pool buffer per InputChunk, so read-ahead equals the pool's buffer limit.
        this.numberOfChunksToReadAhead = chunkBufferPool.getMaxNumberOfBuffersToUse();
        this.chunkBufferPool = chunkBufferPool;
    }

    /**
     * Starts reading the collection. Can be called once.
     *
     * @throws RuntimeException if invoked twice.
     * @throws IOException      if cannot read the collection.
     */
    public void startReading() throws IOException {
        if (servingChunk != null) {
            throw new RuntimeException("startReading() can be called only once.");
        }
        CHUNK_IDENTIFIER chunkIdentifier;
        // Schedules up to numberOfChunksToReadAhead reads before serving anything. For example,
        // with 4 pool buffers and 10 identifiers, 4 reads are in flight and the other 6 start as
        // chunks are consumed. It stops early when identifiers run out.
        while (buffers.size() < numberOfChunksToReadAhead && (chunkIdentifier = nextChunkIdentifier()) != null){
            InputChunk chunk = new InputChunk(chunkBufferPool);
            chunk.resetAndRead(chunkIdentifier);
            try {
                buffers.put(chunk);
            } catch (InterruptedException e) {
                throw new IOException("Chunk read was interrupted");
            }
        }
        // The oldest chunk, holding the first identifier; null if there were no identifiers.
        servingChunk = buffers.poll();
        try {
            if (servingChunk != null) {
                // Waits for the first read and runs prepareChunk on it before any readNext.
                servingChunk.ensureReadyToServe();
            }
        } catch (TimeoutException e) {
            throw new IOException("Chunk read timed out. Timeout is set to " + readTimeoutMilliseconds + " ms.", e);
        }
    }

    /**
     * @see com.gallenia.soss.hserver.interop.KeyValueProducer#readNext()
     */
    @Override
    public boolean readNext() throws IOException, TimeoutException {
        
        // shutdown frees chunks still queued; servingChunk is already null at both call sites.
        if (servingChunk == null) {
            shutdown();
            return false;
        }

        // An exhausted chunk's buffer is reused for the next identifier and appended to the tail,
        // keeping the number of reads ahead constant.
        if (!servingChunk.readNext()) { //move to the next chunk
            CHUNK_IDENTIFIER chunkIdentifier = nextChunkIdentifier();
            if (chunkIdentifier != null) {
                servingChunk.resetAndRead(chunkIdentifier);
                try {
                    buffers.put(servingChunk);
                } catch (InterruptedException e) {
                    throw new IOException("Chunked collection reader was interrupted.");
                }
            } else{
                // No identifiers remain, so the buffer goes back to the pool instead.
                servingChunk.free();
            }
            servingChunk = buffers.poll();
            if (servingChunk == null) {
                shutdown();
                return false;
            }
            // Blocks up to readTimeoutMilliseconds, then runs prepareChunk for this chunk.
            servingChunk.ensureReadyToServe();
            // Every served chunk must yield at least one pair; an empty one is treated as an
            // error.
            if (!servingChunk.readNext()) {
                throw new IOException("Empty chunk was read " + servingChunk.chunkBuffer + "," + servingChunk.chunkIndex);
            }
        }
        return true;
    }

    /**
     * Called when the current CHUNK_IDENTIFIER instance flows out of the reading scope. Should
     * be used to free the underlying resources associated with the CHUNK_IDENTIFIER.
     *
     * @param chunkIdentifier identifier that is no longer needed
     */
    protected void releaseChunkIdentifier(CHUNK_IDENTIFIER chunkIdentifier) {

    }

    /**
     * 
     * prepareChunk() method is invoked for each chunk after it was read from the data grid.
     * The chunks for which prepareChunk() was invoked are read by one thread in
     * the same order that they were returned from the chunks supplier. An implementation for this method
     * should use dataInput, noHeaderByteBuffer or both to read the keys.
     * <p/>
     * This method is the place to read out any chunk header that is associated with the chunk. It is invoked
     * one chunk at a time, so the implementor doesn't need to synchronize access to this method
     * and to readNextFromCurrentChunk()
     * 
     *
     * @param chunkIdentifier - identifier of the chunk.
     * @param dataInput        - stream that can be used to read the objects.
     * @param noHeaderByteBuffer - byte buffer pointing to the end of the chunk header, can be used to directly traverse the chunk
     * @param chunkIndex - index of the chunk
     * @throws IOException thrown when the last chunk is corrupted and can't be read.
     */
    public void prepareChunk(CHUNK_IDENTIFIER chunkIdentifier, DataInputStream dataInput, ByteBuffer noHeaderByteBuffer, int chunkIndex)
            throws IOException {
    }

    /**
     * Returns the size of the maximum chunk. A chunk can be smaller than the buffer, but can't be bigger than the buffer.
     *
     * @return the size of the maximum chunk. A chunk can be smaller than the buffer, but can't be bigger than the buffer.
     */
    int getMaximumChunkSize() {
        return maximumChunkSize;
    }

    /**
     * Returns the number of chunks that are read simultaneously by the reader, which is also the number of the
     * chunk buffers that will be allocated by the chunk reader.
     *
     * @return the number of chunks that are read simultaneously by the reader, which is also the number of the
     * chunk buffers that will be allocated by the chunk reader.
     */
    int getNumberOfChunksToReadAhead() {
        return numberOfChunksToReadAhead;
    }

    /**
     * Is invoked by a chunk supplier to get the next chunk identifier.
     *
     * @return next chunk identifier or <code>null</code> if there is no more
     * @throws IOException thrown when last chunk is corrupted and can't be read.
     */
    protected abstract CHUNK_IDENTIFIER nextChunkIdentifier() throws IOException;

    /**
     * Performs the read. This method invoked by each worker separately, which means that it is invoked concurrently
     * and must be thread safe.
     *
     * @param chunkIdentifier - identifier of the chunk to be read, returned as a result of the {@link #nextChunkIdentifier()} method.
     * @param readInto        - chunk buffer to read the chunk into
     * @param index           - index of the chunk in the scan
     * @throws IOException thrown when there was an error reading from the data grid.
     */
    protected abstract void readChunkFromTheGrid(CHUNK_IDENTIFIER chunkIdentifier, ChunkBuffer readInto, int index)
            throws IOException;


    /**
     * Extract next key-value pair(s) from the current chunk. Is invoked after prepareChunk() for that chunk.
     *
     * @param chunkIdentifier - identifier of the chunk that is now being parsed
     * @param dataInput        - stream that can be used to read the objects.
     * @param noHeaderByteBuffer - byte buffer pointing to the end of the chunk header, can be used to directly traverse the chunk
     * @param chunkIndex       - index of the chunk that is now being parsed
     * @return <code>true</code> if the scan has more objects, <code>false</code> if there is no more objects that can be scanned directly from the chunk.
     * @throws IOException thrown when the last chunk is corrupted and can't be read.
     */
    protected abstract boolean readNextFromCurrentChunk(CHUNK_IDENTIFIER chunkIdentifier, DataInputStream dataInput, ByteBuffer noHeaderByteBuffer, int chunkIndex)
            throws IOException;


    @Override
    public abstract KEY getKey();

    @Override
    public abstract VALUE getValue();

    /**
     * Frees all the buffers that are queued for reading and clears the queue.
     */
    protected void shutdown() {
        for (InputChunk buffer : buffers) {
            buffer.free();
        }
        buffers.clear();
    }

    /**
     * Is invoked to schedule an asynchronous chunk read.
     *
     * @param task - task to execute.
     * @return Future<Object> object
     */
    protected abstract Future<Object> scheduleAsyncRead(Callable<Object> task);

    private class InputChunk {
        private final ChunkBuffer chunkBuffer;
        private ByteBuffer byteBuffer;
        /**
         * Reads from byteBuffer, so the stream and the buffer share one position. Subclasses may
         * mix both.
         */
        private DataInputStream input;
        private Future<Object> reading;

        private class ByteBufferInputStream extends InputStream {

            /**
             * Reads the next byte of data from the input byte buffer.
             *
             * @return the next byte of data, or -1 if the end of the
             *         stream has been reached.
             * @throws java.io.IOException if an I/O error occurs.
             * @see java.io.InputStream#read()
             */
            @Override
            public int read() throws IOException {
                // Masking keeps bytes in 0..255, so -1 only means end of data. A 0xFF byte returns
                // 255.
                return byteBuffer.position() < byteBuffer.limit()
                        ? (0xff & byteBuffer.get()) : -1;
            }
        }

        private int chunkIndex = 0;
        private CHUNK_IDENTIFIER identifier;

        private InputChunk(ChunkBufferPool chunkBufferPool) throws IOException {
            try {
                this.chunkBuffer = chunkBufferPool.getBuffer();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Cannot get buffer from the pool.", e);
            }
            this.byteBuffer = chunkBuffer.getBuffer();
            this.input = new DataInputStream(new ByteBufferInputStream());
        }

        /**
         * Runs on the consuming thread; the index is fixed here, before the asynchronous read.
         */
        private void resetAndRead(final CHUNK_IDENTIFIER identifier) {
            this.identifier = identifier;
            this.chunkIndex = currentChunkIndex;
            ++currentChunkIndex;
            // A reused buffer gets its full capacity back so the read can fill it.
            if (this.byteBuffer != null) {
                this.byteBuffer.limit(this.byteBuffer.capacity());
                this.byteBuffer.rewind();
            }
            reading = scheduleAsyncRead(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    readChunkFromTheGrid(identifier, chunkBuffer, chunkIndex);
                    if (byteBuffer == null) {
                        byteBuffer = chunkBuffer.getBuffer();
                    }
                    byteBuffer.rewind();
                    return null;
                }
            });
        }

        /**
         * Safe to call repeatedly: after the first success, reading is null and prepareChunk is
         * not run again. On timeout, reading stays set, so a later call waits again.
         */
        private void ensureReadyToServe() throws TimeoutException, IOException {
            if (reading != null) {
                long time = System.nanoTime();
                try {
                    reading.get(readTimeoutMilliseconds, TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    // Unwraps a StateServerException carried inside a RuntimeException so the
                    // cause names the grid error.
                    if (e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof StateServerException) {
                        throw new IOException("Error while reading from the data grid.", e.getCause().getCause());
                    }
                    throw new IOException("Error while reading from the data grid.", e.getCause());
                } catch (InterruptedException e) {
                    throw new IOException("Error while reading from the data grid, operation interrupted", e);
                }
                time = System.nanoTime() - time;
                totalWaitingTime += time;
                maxWaitingTime = Math.max(time, maxWaitingTime);
                reading = null;
                // Rewound so prepareChunk starts at the beginning of the chunk.
                byteBuffer.rewind();
                prepareChunk(identifier, input, byteBuffer, this.chunkIndex);
                // Called exactly once per chunk, right after prepareChunk.
                releaseChunkIdentifier(identifier);
            }
        }

        /**
         * Reads the next key-value pair from the input
         *
         * @return <code>true</code> if a key-value pair was read, <code>false</code> if there are no more objects.
         */
        private boolean readNext() throws IOException {
            // A chunk with no bytes left is exhausted without calling the subclass.
            if (byteBuffer.remaining() == 0) {
                return false;
            }
            try {
                return readNextFromCurrentChunk(identifier, input, byteBuffer, chunkIndex);
            } catch (BufferUnderflowException e) {
                throw new IOException("Chunk is corrupted, buffer overflow.", e);
            }
        }

        private void free() {
            chunkBuffer.release();
        }
    }

    /**
     * Returns the total time spent waiting for chunks across all chunks that were processed.
     * @return the total time spent waiting for chunks across all chunks that were processed.
     */
    public long getTotalWaitingTime() {
        return totalWaitingTime;
    }

    /**
     * Returns maximum time that a chunk was waited before the data was available.
     * @return maximum time that a chunk was waited before the data was available.
     */
    public long getMaxWaitingTime() {
        return maxWaitingTime;
    }
}
