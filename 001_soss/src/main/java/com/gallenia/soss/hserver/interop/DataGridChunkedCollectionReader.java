package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.map.impl.ChunkBuffer;
import com.gallenia.soss.client.map.impl.ChunkBufferPool;
import com.gallenia.soss.client.map.impl.ChunkBufferPoolFactory;
import com.gallenia.soss.client.map.impl.KeyList;
import com.gallenia.soss.client.map.impl.ServerConnectionPool;
import com.gallenia.soss.client.util.NotImplementedException;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that implements read semantics of the key-value alist (KVAL).
 * The KVAL list contains objects serialized by Hadoop/HServer Serialization library
 * Key is the object of the key type, and value is an iterator over the objects
 */
public class DataGridChunkedCollectionReader<K, V> extends ChunkedCollectionReader<K, Iterable<V>, ChunkDescriptor>{
    protected final Logger _logger = LogManager.getLogger(this.getClass());
    private SerializerDeserializer<K> firstKeyDeserializer;
    private SerializerDeserializer<K> secondKeyDeserializer;
    private SerializerDeserializer<V> valueDeserializer;
    private SerializationMode serializationMode;
    /**
     * One shared ValuesIterable serves every key. prepareChunk re-points it at each chunk, so an
     * Iterable kept from an earlier key reads from wherever the current chunk descriptor is now.
     */
    private DataGridChunkedCollectionReader<K, V>.ValuesIterable values = new ValuesIterable();
    private Iterator<KeyList.KeyValueChunkRequest> chunkRequests;
    private int partitionNumber;
    private final boolean useMemoryMappedFiles;
    private int appId;
    /**
     * Holds the key most recently deserialized by readNextFromCurrentChunk; getKey returns it
     * unchanged until the next key is read.
     */
    private K key;
    private ChunkBufferPool followUpChunks;
    private ServerConnectionPool connectionPool;
    private static final String readerId = "DataGridChunkedCollectionReader";
    /**
     * Construct simple instance of the KVAL list reader
     *
     * @param partitionNumber                - partition number from which KVAL list should be read
     * @param appId                          - Application identifier
     * @param key                            - class of the object that represents keys of the KVAL list
     * @param firstKeyDeserializer           first key deserializer
     * @param secondKeyDeserializer          second key deserializer
     * @param value                          - class of the object that represents values of the KVAL list
     * @param valueDeserializer              value deserializer
     * @param sm                             Serialization mode for the input key objects
     * @param sortKeys                       should keys be sorted prior to reading
     * @param maxNumberOfBuffersToUse        - maximum number of buffers that that will be allocated to implement
     *                                       reader's functionality
     * @param bufferSize                     the size of buffers to be used
     * @param useMemoryMappedFile            use memory mapped files to allocate buffers
     * @param chunkReadTimeout               how long the client will wait after attempting to read a chunk of data from the
     *                                       data grid before it times out
     * @throws IOException if cannot read the first chunk from the data grid
     */
    private DataGridChunkedCollectionReader(int partitionNumber, int appId,
                                            Class<K> key, SerializerDeserializer<K> firstKeyDeserializer, SerializerDeserializer<K> secondKeyDeserializer, Class<V> value, SerializerDeserializer<V> valueDeserializer, SerializationMode sm,
                                            boolean sortKeys, int maxNumberOfBuffersToUse, int bufferSize,
                                            boolean useMemoryMappedFile,
                                            int chunkReadTimeout) throws IOException {
        // Initial chunks come from a pool requested under ChunkedCollectionReader.class. Follow-up
        // chunks come from a separate pool requested under this class, which never uses
        // memory-mapped files.
        super(ChunkBufferPoolFactory.createOrGetBufferPool(ChunkedCollectionReader.class, maxNumberOfBuffersToUse,
                bufferSize, useMemoryMappedFile), chunkReadTimeout);
        this.useMemoryMappedFiles = useMemoryMappedFile;
        ChunkBuffer buffer;
        this.valueDeserializer = valueDeserializer;
        this.firstKeyDeserializer = firstKeyDeserializer;
        this.secondKeyDeserializer = secondKeyDeserializer;
        this.serializationMode = sm;

        // create key list - this class will be responsible for optimizing chunk size
        KeyList keyList = new ReduceKeyList<>(key,
                sortKeys, this.useMemoryMappedFiles, useMemoryMappedFiles? new ChunkBuffer(): null, this.firstKeyDeserializer, this.secondKeyDeserializer, this.serializationMode);

        // The buffer returned here may be null, hence the check. When present it is released at
        // once because the reader does not keep it.
        buffer = keyList.initialize(partitionNumber, appId);
        if (buffer != null) {
            buffer.release();
        }
        // Chunk requests are computed once, sized by getMaximumChunkSize() from the superclass.
        // nextChunkIdentifier then consumes them in order.
        chunkRequests = keyList.getChunkRequests(getMaximumChunkSize(), true).iterator();
        this.partitionNumber = partitionNumber;
        this.appId = appId;
        this.followUpChunks = ChunkBufferPoolFactory.createOrGetBufferPool(DataGridChunkedCollectionReader.class, maxNumberOfBuffersToUse, bufferSize, false);
        this.connectionPool = ServerConnectionPool.getInstance();
        _logger.info("Reader initialized. Partition = " + partitionNumber + "; Sorting = " + sortKeys + "; Num keys " + keyList.getNumberOfKeys());
        // Kept last so that every field used by nextChunkIdentifier and scheduleAsyncRead is set
        // before reading starts.
        this.startReading();
    }

    @Override
    protected ChunkDescriptor nextChunkIdentifier() throws IOException {
        if (this.chunkRequests.hasNext()) {
            return new ChunkDescriptor(this, chunkRequests.next(), this.followUpChunks, this.serializationMode);
        } else {
            return null;
        }
    }

    @Override
    public Future<Object> scheduleAsyncRead(Callable<Object> readOperation) {
        return this.connectionPool.scheduleReadOperation(DataGridChunkedCollectionReader.readerId, readOperation, this.partitionNumber);
    }

    @Override
    protected void readChunkFromTheGrid(ChunkDescriptor chunkDescriptor, ChunkBuffer readInto, int chunkIndex) throws IOException {
        chunkDescriptor.initialize(readInto);
    }

    /**
     * Iterates the values of the current key through the current chunk descriptor. Every iterator
     * shares that descriptor's position, so a second call to iterator() does not restart the
     * values.
     */
    class ValuesIterable implements Iterable<V> {
        Logger _log = LogManager.getLogger(ValuesIterable.class);
        ChunkDescriptor chunkDescriptor;
        V value;

        private ValuesIterable() {
        }

        void initialize(ChunkDescriptor chunkDescriptor) {
            this.chunkDescriptor = chunkDescriptor;
        }

        @Override
        public Iterator<V> iterator() {
            return new Iterator<V>() {

                @Override
                public boolean hasNext() {
                    try {
                        return chunkDescriptor.hasNext();
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so IOException is
                        // wrapped.
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public V next() {
                    try {
                        if (!this.hasNext()) {
                            throw new NoSuchElementException("There are no more values for that key");
                        }
                        try {
                            if (serializationMode == SerializationMode.DEFAULT) {
                                value = valueDeserializer.deserialize(chunkDescriptor.getInputStream());
                            } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
                                // In WRITE_DELIMITED mode each value is prefixed by a 4-byte
                                // little-endian length, as written by the writer. For example,
                                // bytes 05 00 00 00 announce a 5-byte value. A negative read
                                // result means the end of the stream.
                                byte[] valLenBytes = new byte[4];
                                int ret = chunkDescriptor.getInputStream().read(valLenBytes, 0, valLenBytes.length);
                                if (ret < 0) {
                                    throw new IOException("Could not read key length from stream.");
                                }
                                int valLen = ByteBuffer.wrap(valLenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                byte[] valBytes = new byte[valLen];
                                ret = chunkDescriptor.getInputStream().read(valBytes, 0, valBytes.length);
                                if (ret < 0) {
                                    throw new IOException("Value length does not match serialized bytes");
                                }
                                // The value is deserialized from its own byte array, so the
                                // deserializer cannot read past this value's bytes.
                                ByteArrayInputStream valStream = new ByteArrayInputStream(valBytes);
                                java.io.DataInputStream dataInputStream = new java.io.DataInputStream(valStream);
                                value = valueDeserializer.deserialize(dataInputStream);
                            } else {
                                throw new IOException("Invalid serialization mode - " + serializationMode);
                            }
                        } catch (BufferUnderflowException e) {
                            throw new NoSuchElementException("There are no more values for that key");
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    // The value field is overwritten on every call; callers must not rely on an
                    // earlier result staying in it.
                    return value;
                }

                @Override
                public void remove() {
                    throw new NotImplementedException("Cannot modify value list");
                }
            };
        }
    }

    @Override
    public void prepareChunk(ChunkDescriptor chunkDescriptor, DataInputStream dataInput, ByteBuffer buffer, int chunkIndex) throws IOException {
        values.initialize(chunkDescriptor);
    }

    @Override
    protected boolean readNextFromCurrentChunk(ChunkDescriptor descriptor, DataInputStream dataInput, ByteBuffer chunkData, int chunkIndex) throws IOException {
        // attempt to read next key and prepare for reading values
        // returns false if there is no more keys in the current chunk

        if (!descriptor.positionToTheNextKey())
            return false;
        if (serializationMode == SerializationMode.DEFAULT) {
            // now try to read the key
            key = firstKeyDeserializer.deserialize(descriptor.getInputStream());
        } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
            // Key length comes from the entry header, whereas values carry their own length
            // prefix.
            int keyLen = descriptor.getKeyLength();
            byte[] keyBytes = new byte[keyLen];
            int ret = descriptor.getInputStream().read(keyBytes, 0, keyLen);
            if (ret < 0) {
                throw new IOException("Invalid key-value chunk. Key length in header does not match actual length.");
            }
            ByteArrayInputStream keyStream = new ByteArrayInputStream(keyBytes);
            java.io.DataInputStream dataInputStream = new java.io.DataInputStream(keyStream);
            key = firstKeyDeserializer.deserialize(dataInputStream);
        } else {
            throw new IOException("Invalid serialization mode - " + serializationMode);
        }

        // Fails the chunk if the key bytes consumed disagree with the length recorded in the
        // header.
        if (!descriptor.checkLastKeyLength()) {
            throw new IOException("Invalid key-value chunk format: key length in the header does not match actual length.");
        }
        return true;
    }

    @Override
    public boolean readNext() throws IOException, TimeoutException {
        if (! super.readNext())
            return false;
        return true;
    }

    @Override
    public K getKey() {
        return this.key;
    }

    @Override
    public Iterable<V> getValue() {
        return values;
    }

    @Override
    protected void shutdown() {
        super.shutdown();
        // currently all resources are released in the super class
    }

    int getAppId() {
        return appId;
    }

    int getPartitionNumber() {
        return partitionNumber;
    }

    public static <KEY, VALUE> DataGridChunkedCollectionReader<KEY, VALUE>
    getGridReader(DataGridReaderParameters params) throws IOException {
        return new DataGridChunkedCollectionReader(params.getRegion(), params.getAppId(), params.getKeyClass(),
                params.getFirstKeySerializer(), params.getSecondKeySerializer(),
                params.getValueClass(), params.getValueSerializer(),
                params.getSerializationMode(),
                params.isSortEnabled(), params.getMaxNumberOfBuffersToUse(), params.getBufferSize(),
                params.getMemoryMappedFileEnabled(), params.getChunkReadTimeout());
    }
}
