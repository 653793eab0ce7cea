package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.map.impl.ChunkBuffer;
import com.gallenia.soss.client.map.impl.ChunkBufferPool;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an abstract class that is providing OM chunked collection
 * writer functionality that is used as a foundation for the Data Grid's
 * map/reducer output mechanism.
 * 
 * @param <KEY> a key type
 * @param <VALUE> a value type
 */
public abstract class ChunkedCollectionWriter<KEY, VALUE> implements Closeable {
    private int maximumChunkSize;
    /**
     * Chunks come back here after they are written, so a full chunk is usually replaced without
     * taking a new pool buffer.
     */
    private BlockingQueue<OutputChunk> unusedChunks;
    private OutputChunk assemblingChunk;
    /**
     * Holds every scheduled write so close can wait for all of them.
     */
    private List<Future> chunksWriting = new LinkedList<Future>();
    /**
     * Counts chunks handed to writing and doubles as the index of the next chunk. Three full
     * chunks plus a non-empty last one give 4.
     */
    private int currentChunkNumber = 0;
    private boolean closed = false;
    /**
     * At most two writes run at once; a third writeChunkAsync waits for a permit.
     */
    private final Semaphore simultaneousWrites = new Semaphore(2);
    protected final Logger _logger = LogManager.getLogger(NamedCache.class);
    protected final ChunkBufferPool chunkBufferPool;
    /**
     * Initializes <code>ChunkedCollectionWriter</code> with a <code>chunkBufferPool</code>
     *
     * @param chunkBufferPool - buffer pool
     */
    public ChunkedCollectionWriter(ChunkBufferPool chunkBufferPool) throws IOException {
        this.chunkBufferPool = chunkBufferPool;
        this.maximumChunkSize = chunkBufferPool.getBufferSize();
        this.unusedChunks = new LinkedBlockingQueue<OutputChunk>();
        this.assemblingChunk = new OutputChunk(chunkBufferPool);
        this.assemblingChunk.reset(0);
    }

    /**
     * Closes the collection object and writes out the last chunk.
     *
     * @throws IOException if there are any errors writing objects out. If this exception
     *                     is thrown, then {@link #cleanup()} should be called.
     */
    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            // An empty last chunk is neither written nor counted.
            if (assemblingChunk.getNumberOfEntries() != 0) {
                chunksWriting.add(writeChunkAsync(assemblingChunk));
                // The written chunk returns to unusedChunks, so it is freed from there only.
                assemblingChunk = null;
                ++currentChunkNumber;
            }
            // Waits in scheduling order; the first failure is thrown and later writes are not
            // awaited.
            for (Future chunkWriting : chunksWriting) {
                try {
                    chunkWriting.get();
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof StateServerException) {
                        throw new IOException("Error while writing to the data grid. " + e.getCause().getMessage(), e.getCause().getCause());
                    }
                    throw new IOException("Error while writing to the data grid.", e.getCause());
                } catch (InterruptedException e) {
                    throw new IOException("Error while writing to the data grid, operation interrupted", e);
                }
            }
            // Runs after all writes finish, so every written chunk is in unusedChunks to be freed.
            cleanup(); //releases all the buffers
            // Null so a later cleanup does not free this buffer twice.
            assemblingChunk = null;
            unusedChunks.clear();
        }
    }

    /**
     * Frees all the buffers that were linked to this chunked collection
     * and should be invoked if {@link #close()} method is not called for
     * whatever reason.
     */
    public synchronized void cleanup() {
        if (assemblingChunk != null) {
            assemblingChunk.free();
        }
        for (OutputChunk outputChunk : unusedChunks) {
            outputChunk.free();
        }
    }

    /**
     * Returns the number of the chunks that this writer wrote out to the data grid. This method
     * must be invoked after the {@link #close()} method of the object has been invoked.
     *
     * @return the number of the chunks that this writer wrote out to the data grid.
     */
    public int getNumberOfChunks() {
        // Returns 0 before close because the count is not final until the last chunk is written.
        if (closed) {
            return currentChunkNumber;
        } else {
            return 0;
        }
    }

    /**
     * Outputs a key-value pair to the collection, writes current chunks out if it's full.
     *
     * @param key   key to write out
     * @param value value to write out
     * @throws IOException if there are any errors writing objects out
     */
    public synchronized void put(KEY key, VALUE value) throws IOException {

        if (closed) {
            throw new IOException("The output is closed, cannot add any more objects.");
        }

        // A failed put leaves partial bytes past nextEntryPosition; write() sends only up to that
        // position, so they are dropped.
        boolean putSucceeded = assemblingChunk.put(key, value);
        if (!putSucceeded) {
            // Incremented before reset so the new chunk gets the next index: chunk 0 overflows and
            // its replacement is reset to 1.
            ++currentChunkNumber;
            chunksWriting.add(writeChunkAsync(assemblingChunk));
            assemblingChunk = unusedChunks.poll();
            if (assemblingChunk == null) {
                assemblingChunk = new OutputChunk(chunkBufferPool);
            }
            assemblingChunk.reset(currentChunkNumber);
            // A pair that does not fit in an empty chunk never will.
            if (!assemblingChunk.put(key, value)) {
                throw new IOException("Key-value object is too big to fit in the chunk. Maximum chunk size = " + maximumChunkSize);
            }
        }
    }

    /**
     * Writes a (key, value) object pair to the <code>dataOutput</code> stream, placed to the <code>entryNumber</code>
     * in the chunk. The implementor can put to the <code>buffer</code> value into the header of the chunk.
     *
     * @param dataOutput  output stream
     * @param buffer      byte buffer
     * @param entryNumber the number of objects
     * @param key         key to write
     * @param value       value to write
     * @return <code>true</code> if the value fits in the chunk, return <code>false</code> if there is no more space.
     * @throws IOException if there're any problem writing object
     */
    protected boolean putObject(DataOutputStream dataOutput, ByteBuffer buffer, int entryNumber, KEY key, VALUE value) throws IOException {
        // The default always reports success; overflow is detected through the stream's flag
        // instead.
        putObject(dataOutput, entryNumber, key, value);
        return true;
    }

    protected abstract void putObject(DataOutputStream dataOutput, int entryNumber, KEY key, VALUE value) throws IOException;

    /**
     * Writes out the ready chunk buffer to the data grid. Blocks until the object is
     * written out to the data grid in its entirety.
     *
     * @param chunkBuffer  out chunk buffer
     * @param chunkIndex   out chunk index
     * @param numberOfKeys number of keys in the chunk
     * @throws IOException on I/O error when writing to the data grid
     */
    protected abstract void writeChunkOut(ByteBuffer chunkBuffer, int chunkIndex, int numberOfKeys) throws IOException;


    /**
     * Initializes a freshly allocated buffer or a buffer that is being reused.
     *
     * @param buffer     - initialized buffer
     * @param chunkIndex - index of the chunk to which the buffer is being associated
     */
    protected void initializeBuffer(ByteBuffer buffer, int chunkIndex) {
    }

    /**
     * Writes a chunk out asynchronously, returning the chunk to the unused chunks queue
     * at the end of the writing. At most two chunks are written simultaneously.
     *
     * @param writingChunk - chunk that has to be written
     * @return future associated with chunk that will be complete after chunk write
     */
    protected Future writeChunkAsync(final OutputChunk writingChunk) {
        try {
            // Blocks the caller while two writes are in flight. An interrupt is restored and
            // rethrown unchecked.
            simultaneousWrites.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        return scheduleAsyncWrite(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    writingChunk.write();
                } finally {
                    // Runs whether or not write() succeeds. The permit is freed before the chunk
                    // becomes reusable.
                    simultaneousWrites.release();
                    unusedChunks.put(writingChunk);
                }
                return null;
            }
        });
    }

    /**
     * Used to schedule chunk for writing
     *
     * @param task - task to write chunk
     * @return a future that should be completed after a chunk is written out to the grid.
     */
    protected abstract Future scheduleAsyncWrite(Callable<Object> task);

    /**
     * Checks whether the chunk that is currently being assembled has overflowed.
     *
     * @return true if the assembling chunk overflowed, false otherwise
     */
    protected boolean isOverflow() {
        return assemblingChunk.overflow;
    }


    protected class OutputChunk {
        private ChunkBuffer chunkBuffer;
        private ByteBuffer buffer;
        private DataOutputStream dataOutput;

        private boolean overflow;

        private int nextEntryPosition = 0;

        private int chunkIndex = 0;
        private int numberOfEntries = 0;

        private class ByteBufferOutputStream extends OutputStream {
            @Override
            public void write(int b) throws IOException {
                // Bytes beyond maximumChunkSize are discarded and overflow is set. Once set, every
                // later byte is ignored until reset.
                if (buffer.position() < maximumChunkSize && !overflow) {
                    buffer.put((byte) b);
                } else {
                    overflow = true;
                }
            }
        }

        private OutputChunk(ChunkBufferPool chunkBufferPool) throws IOException {
            try {
                this.chunkBuffer = chunkBufferPool.getBuffer();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Cannot get buffer from the pool.", e);
            }
            this.buffer = chunkBuffer.getBuffer();
            this.dataOutput = new DataOutputStream(new ByteBufferOutputStream());
        }

        /**
         * Rewinds and restores full capacity before initializeBuffer, so a subclass header starts
         * at position 0.
         */
        private void reset(int chunkIndex) {
            this.chunkIndex = chunkIndex;
            this.overflow = false;
            this.nextEntryPosition = 0;
            this.numberOfEntries = 0;
            this.buffer.rewind();
            this.buffer.limit(this.buffer.capacity());
            initializeBuffer(this.buffer, chunkIndex);
        }

        private boolean put(KEY key, VALUE value) throws IOException {
            boolean putSucceeded = putObject(dataOutput, buffer, numberOfEntries, key, value);
            // Success needs both a true result from putObject and no overflow during the write.
            if (putSucceeded && !overflow) {
                // Marks the end of the last complete entry, the only bytes write() sends.
                this.nextEntryPosition = buffer.position();
                ++numberOfEntries;
                return true;
            } else {
                overflow = true;
                return false;
            }
        }


        private void write() throws IOException {
            // A chunk without a complete entry is not sent.
            if (nextEntryPosition == 0) return;
            // The limit trims any partial entry left behind by an overflow.
            buffer.limit(nextEntryPosition);
            buffer.rewind();
            writeChunkOut(buffer, chunkIndex, numberOfEntries);
        }

        private int getNumberOfEntries() {
            return numberOfEntries;
        }

        private void free() {
            chunkBuffer.release();
        }
    }
}
