/*
 * Reads every key/value entry in one or more partitions of a map, fetching chunks in parallel on a
 * background pool and passing them to a single consumer through a blocking queue. initialize
 * schedules a task that reads each partition's key list, schedules one ReadChunkTask per chunk
 * request and returns how many it scheduled. readNext waits for that count, then takes filled
 * buffers off the queue, walks the entries in each, and deserializes the current key and value
 * into fields returned by getKey and getValue. Any task that fails stores its error in
 * readException and queues a shared empty token, which readNext turns into an IOException.
 * readNext keeps its cursor in unsynchronized fields, while producer tasks touch only the queue,
 * the buffer pool and readException.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ObjectNotSupportedException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkReply;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkRequest;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentMapReader<K,V> {
    /**
     * Total nanoseconds readNext has spent blocked waiting for a chunk; close divides by 1,000,000
     * to log milliseconds.
     */
    private long idleTime = 0;

    protected final Logger _logger = LogManager.getLogger(this.getClass());
    private final ServerConnectionPool requestHandler;

    private static final String readerId = "ConcurrentMapReader";
    /**
     * Unbounded, so producers never block. Chunks arrive in completion order, not request order,
     * so entries are not returned in key-list order.
     */
    private final BlockingQueue<ChunkBuffer> readyChunks = new LinkedBlockingQueue<ChunkBuffer>();
    private final boolean useMemoryMappedFiles; 
    private final ChunkBufferPool emptyResponseBuffers;
    /**
     * Recognised by identity only; its zero-capacity buffer is never read as a chunk.
     */
    private static final ChunkBuffer EXCEPTION_TOKEN = new ChunkBuffer(ByteBuffer.allocate(0));
    private final int mapId;
    private final int targetChunkSize;
    private KeyValueChunkWithHeader currentChunk = null;
    private java.util.concurrent.Future<Integer> keylistsReadFuture;
    /**
     * -1 means the chunk count is not known yet. After the first readNext it holds how many queue
     * items remain to be taken.
     */
    private int chunksToRead = -1;
    /**
     * Holds the error from whichever failing task set it last.
     */
    private AtomicReference<Throwable> readException = new AtomicReference<Throwable>();
    private final CustomSerializer<K> keySerializer;
    private final CustomSerializer<V> valueSerializer;
    private final SerializationMode serializationMode;
    private final boolean fixedValueLength;
    private final int valueLength;
    /**
     * Previous key and value are passed back into deserialize, so a serializer may reuse them
     * instead of allocating new objects.
     */
    private K key = null;
    private V value = null;

    public ConcurrentMapReader(ChunkBufferPool bufferPool, int mapId, CustomSerializer keySerializer, CustomSerializer valueSerializer, SerializationMode sm) throws IOException {
        this.requestHandler = ServerConnectionPool.getInstance();
        this.targetChunkSize = bufferPool.getBufferSize();
        this.emptyResponseBuffers = bufferPool;
        this.keySerializer = keySerializer; 
        this.valueSerializer = valueSerializer;
        this.serializationMode = sm;
        
        this.useMemoryMappedFiles = bufferPool.getUseMemoryMappedFiles();
        this.mapId = mapId;
        // A positive serializer size marks fixed-length values. For example, a size of 8 gives
        // fixedValueLength true and valueLength 8, while 0 gives variable-length values.
        if (valueSerializer.getSize() > 0) {
            this.fixedValueLength = true;
            this.valueLength = valueSerializer.getSize();
        } else {
            this.fixedValueLength = false;
            this.valueLength = 0;
        }
    }

    public void initialize(int partition) throws IOException {
        initialize(new int[]{partition});
    }

    public void initialize(final int[] partitions) throws IOException {
        // Clears queued chunks, the count and the error left by an earlier pass so a reader can be
        // initialized again.
        readyChunks.clear();
        chunksToRead = -1;
        readException.set(null);
        
        keylistsReadFuture = requestHandler.schedulePriorityLocalOperation(readerId, new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int numberOfChunksAdded = 0;
                ChunkBuffer reusableBuffer = null;
                try {
                    // Read keylists and create chunk requests
                    List<java.util.concurrent.Future> chunkReadingFutures = new ArrayList<java.util.concurrent.Future>();
                    // With memory-mapped files, one buffer is shared by all key-list reads and
                    // unmapped in the finally block.
                    reusableBuffer = useMemoryMappedFiles ? new ChunkBuffer() : null;
                    final KeyList keyList = new KeyList((byte)0xAC, true, useMemoryMappedFiles, reusableBuffer, serializationMode);
                    for (int partition : partitions) {
                        keyList.initialize(partition, mapId, false);
                        for (KeyList.KeyValueChunkRequest chunkRequest : keyList.getChunkRequests(targetChunkSize, false)) {
                            if (chunkRequest.isPartial()) {
                                // Every request must describe a whole chunk; one partial request
                                // aborts the entire scan.
                                throw new IOException("Concurrent map reader should not receive partial chunks.");
                            }
                            // Each chunk is read by its own task. Its result reaches readNext
                            // through readyChunks, not through the returned future.
                            chunkReadingFutures.add(requestHandler.schedulePriorityLocalOperation(readerId, new ReadChunkTask(chunkRequest)));
                            numberOfChunksAdded++;
                        }
                    }
                } catch (Throwable t) {
                    readException.set(t);
                    // Wakes a consumer blocked on take so the failure is seen instead of waiting
                    // forever.
                    readyChunks.put(EXCEPTION_TOKEN);
                    // Makes keylistsReadFuture.get throw ExecutionException, which readNext
                    // reports as an IOException.
                    throw new Exception(t);
                } finally {
                    if (reusableBuffer != null) {
                        reusableBuffer.deallocateMMF();
                    }
                }
                return numberOfChunksAdded;
            }
        });

    }

    public void close() {
        // Throws if filled chunks are still queued, meaning the caller stopped before consuming
        // everything.
        if (readyChunks.size() != 0) {
            throw new RuntimeException("Read not completed.");
        }
        _logger.debug("ConcurrentMapReader idle time (ms) = " + idleTime / 1000000);
    }
    
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public boolean readNext() throws IOException {
        if (keylistsReadFuture == null) {
            return false;
        }
        // The first call blocks until the key-list task has scheduled all chunk reads and reported
        // their number.
        if (chunksToRead < 0) {
            try {                
                chunksToRead = keylistsReadFuture.get();           
            } catch (java.util.concurrent.ExecutionException e ) {
                throw new IOException("Error while reading chunk.",e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Error while reading chunk.",e);
            }
        }
        // First try to read the next entry from the existing buffer
        if (currentChunk != null && currentChunk.readNextKeyValueHeader()) {    
            deserializeKeyAndValue();
            return true;
        } else if (currentChunk != null && currentChunk.getChunkBuffer() != null) {
                // release current buffer if we are going to request new one
                currentChunk.getChunkBuffer().release();
        }
        // read chunk
        if (chunksToRead == 0) {                    
            // All chunks have been taken and the last one is exhausted, so the cursor is dropped
            // and iteration ends.
            currentChunk = null;
            return false;
        }
        ChunkBuffer nextChunk;
        try {
            // Subtracting the start time and adding the end time leaves exactly the blocked
            // duration in idleTime.
            idleTime -= System.nanoTime();
            nextChunk = readyChunks.take();
            idleTime += System.nanoTime();
            // Decremented for every item taken, including an exception token.
            chunksToRead--;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Error while reading chunk.",e);
        }
        // A token without a stored error ends iteration quietly. With an error, readNext throws,
        // unwrapping an ExecutionException to its cause.
        if (nextChunk == EXCEPTION_TOKEN) {
            Throwable exception = readException.get();
            if (exception == null) {
                return false;
            }
            if (exception instanceof java.util.concurrent.ExecutionException) {
                throw new IOException("Error while reading chunk.",exception.getCause());
            } else {
                throw new IOException("Error while reading chunk.",exception);
            }
        }
        if (currentChunk == null) {
            // Created once and then re-pointed at each new buffer through initialize.
            currentChunk = new KeyValueChunkWithHeader(fixedValueLength, valueLength, serializationMode);
        }
        currentChunk.initialize(nextChunk); 
        if (currentChunk.readNextKeyValueHeader()) {
            deserializeKeyAndValue();
            return true;
        } else {
            // A chunk with no entries is returned to its pool, and the recursive call takes the
            // next one. For example, with chunksToRead at 2 and an empty first chunk, the
            // recursion takes the second.
            nextChunk.release();
            currentChunk = null;
            return readNext();
        }
    }

    /**
     * In DEFAULT mode the serializer reads straight from the chunk stream. In WRITE_DELIMITED mode
     * the header's length is copied into a separate array so the serializer cannot read past its
     * entry. After each part, the chunk position is checked against the header.
     */
    private void deserializeKeyAndValue() throws IOException {
        try {
            // read key
            if (serializationMode == SerializationMode.DEFAULT) {
                key = keySerializer.deserialize(currentChunk.getStream(), key);
            } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
                int keyLen = currentChunk.getKeyLength();
                byte[] keyBytes = new byte[keyLen];
                // A return of -1 means the stream ended before the key bytes.
                int ret = currentChunk.getStream().read(keyBytes, 0, keyLen);
                if ( ret < 0 ) { 
                    throw new IOException("Serialized key size does not match header size.");   
                }
                ByteArrayInputStream keyStream = new ByteArrayInputStream(keyBytes);
                key = keySerializer.deserialize(keyStream, key);
            } else {
                throw new IOException("Invalid Serialization Mode - " + serializationMode);
            }
            // Confirms the serializer consumed exactly the key length given in the header before
            // the value is read.
            if (!currentChunk.setNextKeyPosition()) {
                throw new IOException("Serialized key size does not match the header size. Chunk = " + currentChunk);
            }
            // read value
            if (serializationMode == SerializationMode.DEFAULT) {
                value = valueSerializer.deserialize(currentChunk.getStream(), value);
            } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
                int valLen = currentChunk.getValLength();
                byte[] valBytes = new byte[valLen];
                int ret = currentChunk.getStream().read(valBytes, 0, valLen);
                if ( ret < 0 ) { 
                    throw new IOException("Serialized key size does not match header size.");   
                }
                ByteArrayInputStream valStream = new ByteArrayInputStream(valBytes);
                value = valueSerializer.deserialize(valStream, value);
            } else {
                throw new IOException("Invalid Serialization Mode - " + serializationMode);
            }
            // Same check for the value, which also leaves the stream positioned at the next entry
            // header.
            if (!currentChunk.setNextValPosition()) {
                throw new IOException("Serialized value size does not match the header size. Chunk = " + currentChunk);
            }
        } catch (ClassNotFoundException e) {
            throw new IOException("Deserialization failed.", e);
        } catch (ObjectNotSupportedException e) {
            throw new IOException("Deserialization failed.", e);
        }

    }

    public SerializationMode getSerializationMode() {
        return serializationMode;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * Fills one pooled buffer with a single chunk from the server and queues it. On any failure it
     * releases the buffer and queues the exception token.
     */
    private class ReadChunkTask implements java.util.concurrent.Callable {
        KeyList.KeyValueChunkRequest request;

        ReadChunkTask(KeyList.KeyValueChunkRequest request) {
            this.request = request;
        }

        @Override
        public Object call() throws Exception {
            ChunkBuffer responseBuffer = null;
            try {
                responseBuffer = emptyResponseBuffers.getBuffer();
                // A request can exceed the pool's buffer size. For example, a 300 KB chunk with
                // 256 KB pool buffers gets an exact-size heap buffer in place of the pooled one.
                if (responseBuffer.getBuffer() != null && request.getChunkSize() > responseBuffer.getBuffer().capacity()) {
                    if (useMemoryMappedFiles) {
                        responseBuffer.deallocateMMF();
                    } else {
                        // some chunk request might be larger than buffer size, allocate buffer on the fly
                        responseBuffer = new ChunkBuffer(ByteBuffer.allocate(request.getChunkSize())); // Replace buffer
                        // Without the pool link, release would not return this replacement buffer
                        // to the pool.
                        responseBuffer.setPool(emptyResponseBuffers); // Indicate that this specially-created buffer should go back into the queue instead of being GCed
                    }
                }
                ByteBuffer requestBuffer = request.createRequest();
                StateServerKey stateServerKey = NamedMapServerTransport.getStateServerKey( mapId, request.getPartition(), (byte)0xAD, true);                

                ReadKeyValueChunkRequest readReq = new ReadKeyValueChunkRequest(stateServerKey, requestBuffer, responseBuffer, true);

                ReadKeyValueChunkReply reply = ClientConnectionChannel.getInstance().send(readReq);
                if (reply.getOperationStatus() != StateServerResult.Success) {
                    throw new StateServerException(StatusCodes.OP_FAILED, "Cannot read key-value chunk:" + reply.getOperationStatus());
                }
                // The buffer queued is the one carried by the reply, which readNext releases once
                // its entries are consumed.
                ChunkBuffer receivedResponseBuffer = reply.getReadBuffer();
                if (receivedResponseBuffer == null) {
                    throw new NullPointerException("Read chunk cannot be null.");
                }
                readyChunks.put(receivedResponseBuffer);
                return null;
            } catch (Throwable e) {
                // Returns the buffer to its pool so a failed read does not drain the pool.
                if (responseBuffer != null) {
                    responseBuffer.release();
                }
                readException.set(e);
                // One token is queued per failed task, so readNext hits the error on its next take
                // even while other chunks are still arriving.
                readyChunks.put(EXCEPTION_TOKEN);
                throw new Exception(e);
            }
        }
    }

}
