/*
 * Packs serialized key-value pairs into chunk buffers drawn from a shared pool and sends each
 * chunk to one grid partition. initializeBuffer leaves room for a chunk header at the front.
 * putObject writes each entry's header, key and value after that room. writeChunkOut then fills in
 * the chunk header with the final entry count and sends the buffer as a single put request. Writes
 * are queued through the shared connection pool, keyed by partition.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.map.impl.ChunkBufferPoolFactory;
import com.gallenia.soss.client.map.impl.NamedMapServerTransport;
import com.gallenia.soss.client.map.impl.ServerConnectionPool;
import com.gallenia.soss.client.map.impl.Structures;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.PutObjectRequest;
import com.gallenia.soss.client.messaging.messages.PutObjectRequestBuilder;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class DataGridChunkedCollectionWriter<K, V> extends ChunkedCollectionWriter<K, V> {
    /**
     * When true, every value must serialize to exactly expectedValueLength bytes. Each entry then
     * gets the shorter 8-byte header, and the chunk header records the flag and the value length
     * once.
     */
    private boolean fixedValueLength;
    private int expectedValueLength;
    private int hashTableSize;
    private int partitionNumber, appId;
    private int keyValueHeaderSize;
    private int maxPendingChunks;
    private SerializerDeserializer<K> keySerializer;
    private SerializerDeserializer<V> valueSerializer;
    private SerializationMode serializationMode;
    private ServerConnectionPool serverConnectionPool;
    private final static String writerId = "DataGridChunkedCollectionWriter";

    DataGridChunkedCollectionWriter(DataGridWriterParameters<K, V> params) throws IOException {
        // The pool holds max(maxMemoryKb / outputChunkSizeKb, 1) heap buffers of outputChunkSizeKb
        // KB each. For example, 1000 KB with 64 KB chunks gives 15 buffers of 65536 bytes, and a
        // memory limit below one chunk still gets 1 buffer.
        super(ChunkBufferPoolFactory.createOrGetBufferPool
                (DataGridChunkedCollectionWriter.class, Math.max(params.getMapperContext().getMaxMemoryKb() / params.getMapperContext().getOutputChunkSizeKb(), 1), 1024 * params.getMapperContext().getOutputChunkSizeKb(), false));
        RunMapContext<K, V> context = params.getMapperContext();
        this.serverConnectionPool = ServerConnectionPool.getInstance();
        hashTableSize = context.getHashTableSize();
        this.partitionNumber = params.getRegion();
        // The application id is taken from the context's invocation id, not from
        // params.getAppId().
        this.appId = context.getInvocationId();
        this.valueSerializer = params.getValueSerializer();
        this.keySerializer = params.getFirstKeySerializer();
        // Queued writes are capped at the number of pooled buffers; this cap is passed to
        // scheduleWriteOperation.
        this.maxPendingChunks = this.chunkBufferPool.getMaxNumberOfBuffersToUse();
        this.serializationMode = params.getSerializationMode();
        fixedValueLength = context.getValuesAreFixedLength();
        // The per-entry header is 8 bytes when the value length is fixed, and 12 when each entry
        // must also record its own value length.
        keyValueHeaderSize = fixedValueLength ? 8 : 12;
        this.expectedValueLength = context.getFixedValueLength();
    }

    @Override
    protected boolean putObject(java.io.DataOutputStream dataOutput, ByteBuffer buffer, int entryNumber, K key, V value) throws IOException {
        int entryStartPosition = buffer.position(), keyLength, valueLength, entryEndPosition;


        // The entry needs room past its header. An exact fit (start + header == limit) is refused,
        // since no key bytes would fit.
        if (entryStartPosition + keyValueHeaderSize >= buffer.limit()) {
            return false;
        }
        // Skips the header slot, which is written back once the key and value lengths are known.
        buffer.position(entryStartPosition + keyValueHeaderSize);

        // Lengths are taken from buffer position deltas, so dataOutput must write straight into
        // this buffer.
        keyLength = buffer.position();
        this.keySerializer.serialize(dataOutput, key);
        // Returns false when the key overran the buffer, before any value bytes or entry header
        // are written.
        if (this.isOverflow())
            return false;
        keyLength = buffer.position() - keyLength;

        if (this.serializationMode == SerializationMode.DEFAULT) {
            valueLength = buffer.position();
            this.valueSerializer.serialize(dataOutput, value);
        } else if (this.serializationMode == SerializationMode.WRITE_DELIMITED) {
            valueLength = buffer.position();
            // The value is serialized to a side buffer first so its size is known before the
            // little-endian length prefix. For example, a 10-byte value emits 0A 00 00 00 followed
            // by the 10 bytes, so valueLength becomes 14.
            ByteArrayOutputStream underlyingStream = new ByteArrayOutputStream(150);
            java.io.DataOutputStream valStream = new java.io.DataOutputStream(underlyingStream);
            this.valueSerializer.serialize(valStream, value);
            int valLen = valStream.size();
            byte[] valLenBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(valLen).array();
            dataOutput.write(valLenBytes);
            dataOutput.write(underlyingStream.toByteArray());
        } else {
            throw new IOException("Serialization mode not defined: " + this.serializationMode);
        }
        if (this.isOverflow())
            return false;
        // In WRITE_DELIMITED mode this length includes the 4-byte prefix.
        valueLength = buffer.position() - valueLength;

        entryEndPosition = buffer.position();
        // Rewinds to the reserved header slot, writes the header, then restores the end position
        // so the next entry follows this one.
        buffer.position(entryStartPosition);
        if (fixedValueLength) {
            // A mismatch fails the write with an IOException rather than a false return.
            if (valueLength != this.expectedValueLength)
                throw new IOException("Invalid value length: " + valueLength + "; expected: " + this.expectedValueLength);
            Structures.write_HSV_KVAL_FIXEDVAL_HDR(buffer, keyLength, 0);
        } else {
            Structures.write_HSV_KVAL_HDR(buffer, keyLength, 0, valueLength);
        }
        buffer.position(entryEndPosition);
        return true;
    }

    @Override
    protected void putObject(java.io.DataOutputStream dataOutput, int entryNumber, K k, V v) throws IOException {
        // do nothing
    }

    private void setUpChunkHeader(ByteBuffer buffer, byte flags, int hashTableSize, int nKeys, int valueLength) {
        // The chunk header always goes at offset 0, ahead of the entries, which initializeBuffer
        // starts at offset 12.
        buffer.position(0);
        Structures.write_HSV_KVLIST_HDR(buffer, flags, hashTableSize, nKeys, valueLength);
    }

    private void setUpChunkHeader(ByteBuffer buffer, int numberOfKeysInTheChunk) {
        // In fixed mode, sets KVL_FLAG_FIXED_VALLEN and records the shared value length once per
        // chunk; otherwise both the flag and the length are 0.
        this.setUpChunkHeader(buffer, fixedValueLength ? HServerConstants.KVL_FLAG_FIXED_VALLEN : (byte) 0,
                hashTableSize, numberOfKeysInTheChunk,
                fixedValueLength ? expectedValueLength : 0);
    }

    @Override
    protected Future scheduleAsyncWrite(Callable<Object> writeOperation) {
        return this.serverConnectionPool.scheduleWriteOperation(writerId, writeOperation, partitionNumber, maxPendingChunks);
    }

    @Override
    protected void writeChunkOut(ByteBuffer chunk, int chunkIndex, int numberOfEntries) throws IOException {
        // The header is written here because the entry count is only final when the chunk is sent.
        this.setUpChunkHeader(chunk, numberOfEntries);
        try {
            // Every chunk for the same appId and partition goes to a key built with the
            // HSV_IS_KVPS type.
            StateServerKey key = NamedMapServerTransport.getStateServerKey(appId, partitionNumber, HServerConstants.HSV_IS_KVPS, true);
            // Sends the backing array from 0 to the limit, so the position left by the header
            // write does not matter.
            ObjectArray objectArray = new ObjectArray(chunk.array(), 0, chunk.limit());
            PutObjectRequest request = new PutObjectRequestBuilder<>(key).
                    withKeyValueChunk(numberOfEntries).
                    enableReplication(false).
                    buildPutObjectRequest(objectArray);
            ClientConnectionChannel.getInstance().send(request);
        } catch (StateServerException e) {
            // NOT_READY is reported as a partition moved by load balancing; any other status is
            // reported as a general write failure.
            if (e.getStatusCode().equals(StatusCodes.NOT_READY)) {
                throw new IOException("Cannot write chunk to partition " + partitionNumber +
                        ". Load balancing occurred during the job execution.", e);
            } else {
                throw new IOException("Cannot write chunk to the data grid", e);
            }
        }

    }

    @Override
    protected void initializeBuffer(ByteBuffer buffer, int chunkIndex) {
        // Reserves the first 12 bytes for the chunk header that writeChunkOut fills in.
        buffer.position(12);
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    public static DataGridChunkedCollectionWriter
    getGridWriter(DataGridWriterParameters params) throws IOException {
        return new DataGridChunkedCollectionWriter(params);
    }
}
