/*
 * Batches key-value pairs into one chunk per partition, each held in a pooled 128 KiB buffer, and
 * sends full chunks to the state server as scheduled writer tasks. put serializes the key, picks
 * its partition, and appends the pair to that partition's current chunk while holding the
 * partition's lock. When the chunk is full, it is scheduled for sending and the pair is retried in
 * a fresh chunk. Each task writes the chunk header, sends the chunk and returns the buffer to the
 * pool. close sends every partly filled chunk and waits for all scheduled writes, after which put
 * is refused.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.map.AvailabilityMode;
import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.PutObjectReply;
import com.gallenia.soss.client.messaging.messages.PutObjectRequest;
import com.gallenia.soss.client.messaging.messages.PutObjectRequestBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class BulkLoaderImpl<K, V> extends BulkLoader<K, V> {
    BulkLoaderImpl(int appId, NamedMapServerTransport<K, V> transport, CustomSerializer<K> keySerializer,
                          CustomSerializer<V> valueSerializer) {
        this.appId = appId;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.transport = transport;
        pool = ServerConnectionPool.getInstance();
        // Loaders created on the same thread share one pool, so at most 3072 buffers of 131072
        // bytes (384 MiB) are out at once for that thread. getBuffer blocks when none are left,
        // which slows put down.
        chunkBufferPool = ChunkBufferPoolFactory.createOrGetBufferPool("BulkLoader(" + Thread.currentThread().getId() + ")", maxPendingChunks, 128 * 1024, false);

        // A serializer that reports a positive size marks values as fixed length; that size then
        // goes into every chunk header, along with the fixed-length flag bit.
        if (fixedValueLength = (valueSerializer.getSize() > 0))
            valueLength = valueSerializer.getSize();
        else
            valueLength = 0;

        // One monitor per partition lets puts to different partitions run in parallel, while
        // access to each slot of currentChunks stays serialized.
        for (int i = 0; i < NamedMapConstants.PART_DEF_MAXPART; i++)
            partitionLocks[i] = new Object();
    }

    private final ServerConnectionPool pool;
    private final OutputChunk[] currentChunks = new OutputChunk[NamedMapConstants.PART_DEF_MAXPART];
    private final NamedMapServerTransport<K, V> transport;

    private final List<Future> writingFutures = new ArrayList<Future>();
    private int appId;
    private final CustomSerializer<K> keySerializer;
    private final CustomSerializer<V> valueSerializer;
    private final boolean fixedValueLength;
    private final int valueLength;
    private boolean closed = false;
    private static final String writerId = "BulkLoader";
    private static final int maxPendingChunks = 3 * 1024;
    private Object[] partitionLocks = new Object[NamedMapConstants.PART_DEF_MAXPART];
    private ChunkBufferPool chunkBufferPool;

    @Override
    public void put(K key, V value) {
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if (value == null)
            throw new NullPointerException("Null values are not supported.");

        if (closed)
            throw new RuntimeException("This BulkLoader is already closed.");

        int partition = -1;
        byte[] keyBytes = null;
        try {
            // The key is serialized before any lock is taken, because its bytes decide the
            // partition.
            keyBytes = transport.serializeKey(key, keySerializer);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        partition = transport.getPartition(keyBytes);

        boolean retry = false;

        synchronized (partitionLocks[partition]) {
            if (currentChunks[partition] == null) {
                currentChunks[partition] = createOutputChunk(partition);
            }

            boolean chunkFull;
            OutputChunk outputChunk = currentChunks[partition];

            try {
                chunkFull = !outputChunk.putKeyValue(key, keyBytes, value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            if (chunkFull) {
                // An empty chunk that still rejects the pair can never hold it, so the pair skips
                // batching; the empty chunk stays in its slot for later pairs.
                if (outputChunk.getNumberOfKeys() == 0) {
                    //pair does not fit into an empty chunk, write it directly
                    transport.put(key, value);
                } else {
                    // The full chunk is handed off and its slot cleared, so the retry below
                    // creates a new chunk with a fresh buffer.
                    sendChunkOut(outputChunk, partition);
                    currentChunks[partition] = null;
                    retry = true;
                }
            }
        }

        // The retry runs the whole of put again, including the closed check, and finds the slot
        // empty unless another thread has filled it in the meantime.
        if (retry) {
            //put with a new chunk
            put(key, value);
        }
    }

    private OutputChunk createOutputChunk(int partition) {
        final OutputChunk newOutputChunk = new OutputChunk(appId, partition, keySerializer, valueSerializer, fixedValueLength, valueLength,
                transport.getAvailabilityMode() == AvailabilityMode.USE_REPLICAS);
        try {
            // getBuffer blocks until the pool has a free permit; an interrupt is set again on the
            // thread before it is rethrown unchecked.
            newOutputChunk.reset(chunkBufferPool.getBuffer());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        return newOutputChunk;
    }

    private void sendChunkOut(final OutputChunk outputChunk, int partition) {
        // The future is kept for close. The buffer is released back to the pool only after
        // writeChunkOut returns or throws.
        Future future = pool.scheduleWriteOperation(writerId, new Callable() {
            @Override
            public Object call() throws Exception {
                try {
                    outputChunk.writeChunkOut();
                } finally {
                    outputChunk.chunkBuffer.release();
                }
                return null;
            }
        }, partition, maxPendingChunks);
        // Futures are added by any thread calling put, each under a different partition lock, so
        // the list has its own monitor.
        synchronized (writingFutures) {
            writingFutures.add(future);
        }
    }

    /**
     * Closes this {@code BulkLoader}, flushing any outstanding writes to the map.
     */
    @Override
    public void close() throws IOException {
        // Chunks still in currentChunks have not been sent; empty ones do no harm because
        // writeChunkOut sends nothing for a chunk with no pairs.
        for (int partition = 0; partition < NamedMapConstants.PART_DEF_MAXPART; partition++) {
            OutputChunk outputChunk = currentChunks[partition];
            if (outputChunk != null)
                sendChunkOut(outputChunk, partition);
        }

        synchronized (writingFutures) {
            for (Future f : writingFutures) {
                try {
                    // Futures are awaited in the order they were scheduled; the first failed write
                    // ends the wait and is raised as an IOException carrying the task's cause.
                    f.get();
                } catch (ExecutionException e) {
                    throw new IOException("Error writing to the map", e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }

            writingFutures.clear();
        }
        for(int partition=0; partition < NamedMapConstants.PART_DEF_MAXPART; partition++) {
            currentChunks[partition] = null;
        }

        closed = true;
    }

    /**
     * Collects the pairs for one partition in a ChunkBuffer, counting keys and 128-byte blocks so
     * writeChunkOut can size the object on the server.
     */
    static class OutputChunk {
        public OutputChunk(int appId, int partition, CustomSerializer keySerializer, CustomSerializer valueSerializer,
                           boolean fixedValueLength, int valueLength, boolean enableReplication) {
            this.fixedValueLength = fixedValueLength;
            this.valueLength = valueLength;
            this.keySerializer = keySerializer;
            this.valueSerializer = valueSerializer;
            this.appId = appId;
            this.partition = partition;
            this.enableReplication = enableReplication;
        }

        private ChunkBuffer chunkBuffer;
        private BufferDataOutputStream stream;
        private boolean fixedValueLength;
        private int valueLength;
        private int numberOfKeys;
        private int chunkEndPosition;
        private int numberOfBlocks;
        private CustomSerializer keySerializer;
        private CustomSerializer valueSerializer;
        private final int appId;
        private final int partition;
        private final boolean enableReplication;

        public void reset(ChunkBuffer buffer) {
            this.numberOfKeys = 0;
            this.numberOfBlocks = 0;
            this.chunkEndPosition = 0;
            this.chunkBuffer = buffer;

            final ByteBuffer innerBuffer = buffer.getBuffer();
            innerBuffer.rewind();
            innerBuffer.limit(innerBuffer.capacity());
            //leave room for the chunk header
            innerBuffer.position(12);
            // The stream is created in fixed mode, so it never grows and the pooled buffer stays
            // the one released later.
            stream = BufferDataOutputStream.wrapWithOutput(innerBuffer, false);
        }

        /**
         * Writes key-value pair to underlying ByteBuffer.
         *
         * @param key           object key
         * @param keyBytes      serialized object key
         * @param value         object value
         * @return              whether stream has enough capacity to write the key and value
         *
         * @throws IOException  if serializers throw an exception
         */
        public boolean putKeyValue(Object key, byte[] keyBytes, Object value) throws IOException {
            //try to write key value pair to buffer
            if (NamedMapServerTransport.writeKeyValue(stream, key, keyBytes, keySerializer, value, valueSerializer, 0, fixedValueLength, valueLength)) {
                // keyValueSize covers only the pair just written, because chunkEndPosition marks
                // the end of the previous pair. Example: an end of 500 and a position of 700 give
                // 200 bytes, and ceil(204 / 128) = 2 blocks.
                int keyValueSize = stream.getBuffer().position() - chunkEndPosition;
                //128 bytes for the block
                numberOfBlocks += (int) Math.ceil((keyValueSize + 4) / 128.0);
                ++numberOfKeys;
                // Kept as the send limit, so the bytes of a pair that failed partway through are
                // never sent.
                chunkEndPosition = chunkBuffer.getBuffer().position();
                return true;
            }
            return false;
        }

        public ChunkBuffer writeChunkOut() throws StateServerException {
            final ByteBuffer buffer = chunkBuffer.getBuffer();

            // No pair was ever added, so nothing is sent and the buffer is returned as it is.
            if (chunkEndPosition == 0) {
                return chunkBuffer;
            }
            // Limits the payload to the last complete pair and returns to position zero, so the
            // header lands in the 12 bytes that reset reserved.
            buffer.limit(chunkEndPosition);
            buffer.rewind();

            byte flags = (byte) 8;
            if (fixedValueLength)
                flags |= 1;

            int hsvHop = 65536;

            Structures.write_HSV_KVLIST_HDR(buffer, flags, hsvHop, numberOfKeys, fixedValueLength ? valueLength : 0);

            final StateServerKey stateServerKey = NamedMapServerTransport.getStateServerKey(appId, partition, -86, true);

            //at least 950 blocks of 136 bytes, plus the header
            int serverChunkSize = 136 * Math.max(952 - 2, numberOfBlocks) + 12;

            // Compares the payload left after the header with the computed size; a larger payload
            // stops the send with an exception.
            if (buffer.remaining() > serverChunkSize) {
                throw new StateServerException(StatusCodes.OP_FAILED, "Error calculating chunk size:" + serverChunkSize + " , " + buffer.remaining());
            }

            ObjectArray objectArray = new ObjectArray(buffer.array(), 0, buffer.limit());
            int version = 16777214;
            // A reply version of 16777214 makes the same chunk be sent again, up to 100 times; any
            // other version ends the loop.
            for (int i = 0; i < 100 && version == 16777214; i++) {
                PutObjectRequest request = new PutObjectRequestBuilder<>(stateServerKey)
                        .withKeyValueChunk(numberOfKeys, serverChunkSize)
                        .enableReplication(enableReplication)
                        .buildPutObjectRequest(objectArray);

                PutObjectReply reply = ClientConnectionChannel.getInstance().send(request);
                version = reply.getObjectVersion();
            }

            // Only versions 6 through 16777213 count as success, which also rejects the case where
            // all 100 attempts returned 16777214.
            if (version == 16777215 || version < 6 || version > 16777213)
                throw new StateServerException(StatusCodes.OP_FAILED, "Error occured while writing key-value chunk. Return code = " + version);

            return chunkBuffer;
        }

        public int getNumberOfKeys() {
            return numberOfKeys;
        }
    }
}
