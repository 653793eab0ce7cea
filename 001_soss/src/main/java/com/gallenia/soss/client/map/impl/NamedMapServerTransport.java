package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ObjectNotSupportedException;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.map.AvailabilityMode;
import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.PutObjectReply;
import com.gallenia.soss.client.messaging.messages.PutObjectRequest;
import com.gallenia.soss.client.messaging.messages.PutObjectRequestBuilder;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkReply;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkRequest;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Client-side transport for a named map. Keys hash into 1024 partitions, and each put or get
 * exchanges a one-entry key-value chunk with the StateServer object for that partition.
 */
public class NamedMapServerTransport<K, V> {

    /**
     * Pairs a value with the version from the server reply. The timestamp is the client clock when
     * the wrapper is built, not a server time.
     */
    public static class ObjectWithVersionAndTimeStamp<V> {
        private int version;
        private long timestamp;
        private V object;

        ObjectWithVersionAndTimeStamp(int version, V object) {
            this.version = version;
            this.object = object;
            this.timestamp = System.currentTimeMillis();
        }

        public int getVersion() {
            return version;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public V getObject() {
            return object;
        }
    }

    private final int _appId;
    private final boolean _fixedValueLength;
    private final int _valueLength;
    private CustomSerializer _valueSerializer;
    private CustomSerializer _keySerializer;
    private AvailabilityMode _availabilityMode = AvailabilityMode.USE_REPLICAS;

    /**
     * Each thread gets its own 128 KiB (131072-byte) buffer, reused across calls, so every user
     * must reset it first.
     */
    ThreadLocal<BufferDataOutputStream> threadLocalRequestBufferStream = new ThreadLocal<BufferDataOutputStream>() {
        @Override
        protected BufferDataOutputStream initialValue() {
            return BufferDataOutputStream.wrapWithOutput(ByteBuffer.allocate(NamedMapConstants.MAP_REQUEST_RESPONSE_BUFFER_SIZE), true);
        }
    };

    ThreadLocal<ChunkBuffer> threadLocalResponseBuffer = new ThreadLocal<ChunkBuffer>() {
        @Override
        protected ChunkBuffer initialValue() {
            return new ChunkBuffer(ByteBuffer.allocate(NamedMapConstants.MAP_REQUEST_RESPONSE_BUFFER_SIZE));
        }
    };


    /**
     * A serializer size above zero makes every value fixed-length. Zero or below selects
     * variable-length values, with valueLength 0.
     */
    public NamedMapServerTransport(int appId, CustomSerializer keySerializer, CustomSerializer valueSerializer) {
        if (valueSerializer == null || keySerializer == null) {
            throw new NullPointerException();
        }

        this._appId = appId;
        this._keySerializer = keySerializer;
        this._valueSerializer = valueSerializer;
        if (valueSerializer.getSize() > 0) {
            this._fixedValueLength = true;
            this._valueLength = valueSerializer.getSize();
        }
        else {
            this._fixedValueLength = false;
            this._valueLength = 0;
        }
    }

    /**
     * Builds a one-entry chunk (12-byte chunk header, then entry header, key and value) and writes
     * it to the key's partition. Returns the version from the server reply, and checked failures
     * surface as RuntimeException.
     */
    private int generalPutCall(Object key, Object value, int version, byte flags) {
        int keyValueSize;
        try {
            BufferDataOutputStream dataOutputStream = threadLocalRequestBufferStream.get();
            dataOutputStream.reset();
            ByteBuffer buffer = dataOutputStream.getBuffer();

            // leave space in the buffer for the chunk header information
            int listHeaderPosition = buffer.position();
            final int chunkHeaderLength = 12;
            buffer.position(listHeaderPosition + chunkHeaderLength);

            // This first holds the start offset and later becomes a length, so it counts the entry
            // header as well as the key and value.
            keyValueSize = buffer.position();

            // serialize and write this key-value pair out to the buffer
            byte[] keybuffer = serializeKey(key, this._keySerializer);
            // The key is serialized once, so the partition and the stored key bytes come from the
            // same bytes.
            writeKeyValue(dataOutputStream, key, keybuffer, this._keySerializer, value, this._valueSerializer, version, _fixedValueLength, _valueLength);
            buffer = dataOutputStream.getBuffer();

            // For a 300-byte entry, the block count below is ceil(304 / 128) = 3.
            keyValueSize = buffer.position() - keyValueSize;

            // number of 128-byte blocks used by the key-value pair
            int numberOfBlocks = (int) Math.ceil((keyValueSize + 4) / 128d);

            // write the chunk header.
            buffer.limit(buffer.position());
            // The limit marks the end of the entry before the header is written at the start, so
            // the chunk sent is exactly header plus entry.
            buffer.position(listHeaderPosition);

            // Bit 1 marks fixed-length values, and the header then carries that length, otherwise
            // 0.
            if (_fixedValueLength) flags |= 1;

            Structures.write_HSV_KVLIST_HDR(buffer, flags, 65536, 1, _fixedValueLength ? _valueLength : 0);

            // Writes use suffix -86 and reads use -85 on the same partition id.
            StateServerKey stateServerKey = getStateServerKey(_appId, getPartition(keybuffer), -86, true);

            int responseVersion = writeChunkOut(stateServerKey, buffer, 1, numberOfBlocks, _availabilityMode == AvailabilityMode.USE_REPLICAS);
            return responseVersion;
        } catch (StateServerException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Puts the value only if the given version matches; returns null if the version doesn't match.
     */
    public ObjectWithVersionAndTimeStamp<V> putWithVersion(K key, V value, int version) {
        // A reply version of 16777215 is treated as a rejected write and reported as null.
        int newVersion = generalPutCall(key, value, version, (byte) 8);
        if ( newVersion == 16777215) return null;
        else return new ObjectWithVersionAndTimeStamp<V>(newVersion, value);
    }

    public ObjectWithVersionAndTimeStamp<V> put(Object key, V value) {
        // put passes version 0 and ignores the 16777215 reply, so it always returns a wrapper.
        int newVersion = generalPutCall(key, value, 0, (byte) 8);
        return new ObjectWithVersionAndTimeStamp<V>(newVersion, value);
    }

    public ObjectWithVersionAndTimeStamp<V> insert(K key, V value) {
        // insert and update differ from put only in the version argument (1 and 2) and in mapping
        // 16777215 to null.
        int newVersion = generalPutCall(key, value, 1, (byte) 8);
        if ( newVersion == 16777215) return null;
        else return new ObjectWithVersionAndTimeStamp<V>(newVersion, value);
    }

    public ObjectWithVersionAndTimeStamp<V> update(K key, V value) {
        int newVersion = generalPutCall(key, value, 2, (byte) 8);
        if ( newVersion == 16777215) return null;
        else return new ObjectWithVersionAndTimeStamp<V>(newVersion, value);
    }

    public boolean delete(K key, int version) {
        // Delete sends no value, so the entry header carries value length 0, and it uses flags 24
        // instead of 8.
        int newVersion = generalPutCall(key, null, version, (byte) 24);
        return newVersion != 16777215;
    }

    public void delete(K key) {
        generalPutCall(key, null, 0, (byte) 24);
    }


    /**
     * Returns null if object not found, else get value associated with key
     */
    public ObjectWithVersionAndTimeStamp<V> get(Object key) {
        try {
            BufferDataOutputStream requestBufferStream = threadLocalRequestBufferStream.get();
            requestBufferStream.reset();

            byte[] keybuffer = serializeKey(key, this._keySerializer);
            initializeGetRequestBuffer(requestBufferStream,key,keybuffer, this._keySerializer, this._fixedValueLength);

            StateServerKey stateServerKey = getStateServerKey(_appId, getPartition(keybuffer), -85, true);

            // The reply lands in this thread's response buffer, so it must be fully read before
            // this thread issues another get.
            ReadKeyValueChunkRequest readKeyValueChunkRequest = new ReadKeyValueChunkRequest(stateServerKey, requestBufferStream.getBuffer(), threadLocalResponseBuffer.get(), true);
            ReadKeyValueChunkReply reply = ClientConnectionChannel.getInstance().send(readKeyValueChunkRequest);

            if (reply.getOperationStatus() == StateServerResult.ObjectNotFound) {
                return null;
            }

            final ByteBuffer responseBuffer = reply.getReadBuffer().getBuffer();
            // Parsing starts at 0 because the entry header sits at the front of the reply.
            responseBuffer.position(0);

            int keyLength;
            int version;
            int valueLength;
            // read the response header
            if (_fixedValueLength) {
                Structures.HSV_KVAL_FIXEDVAL_HDR hsv_kval_fixedval_hdr = new Structures.HSV_KVAL_FIXEDVAL_HDR();
                Structures.read_HSV_KVAL_FIXEDVAL_HDR(responseBuffer, hsv_kval_fixedval_hdr);
                keyLength = hsv_kval_fixedval_hdr.keylen;
                version = hsv_kval_fixedval_hdr.key_id;
                valueLength = _valueLength;
            } else {
                Structures.HSV_KVAL_HDR kValHeader = new Structures.HSV_KVAL_HDR();
                Structures.read_HSV_KVAL_HDR(responseBuffer, kValHeader);
                keyLength = kValHeader.keylen;
                version = kValHeader.key_id;
                valueLength = kValHeader.vallen;
            }

            // A zero value length or version 16777215 is treated as absent, the same as
            // ObjectNotFound.
            if (valueLength == 0 || version == 16777215) {
                return null;
            }

            // The entry header is 8 bytes for fixed-length values and 12 otherwise. A 10-byte key
            // in variable mode puts the value at offset 22.
            int valueStartingIndex = (_fixedValueLength ? 8 : 12) + keyLength;

            // position where value starts
            responseBuffer.position(valueStartingIndex);

            // The stream reports end (-1) at the buffer limit, so deserialization cannot read past
            // the reply.
            final DataInputStream dataInput = new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    // these must be unsigned ints, in order for DataInputStream to deserialize the utfstring from the buffer
                    return responseBuffer.position() < responseBuffer.limit() ? (0xff & (int) responseBuffer.get()) : -1;
                }
            });

            V value;
            try {
                value = (V) this._valueSerializer.deserialize(dataInput);
            }
            catch (ObjectNotSupportedException e) {
                throw new IOException("Cannot deserialize value.", e);
            }
            catch (ClassNotFoundException e) {
                throw new IOException("Cannot deserialize value.", e);
            }

            return new ObjectWithVersionAndTimeStamp<V>(version, value);

        } catch (StateServerException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns the number of elements in the hash table.
     *
     * @return the number of elements in the hash table.
     */
    public int size() {

        // Asks each of the 1024 partitions for its entry count with a header-only request.
        // Partitions that do not return Success add nothing.
        int totalSize = 0;
        // These are fresh buffers, not the thread-local ones. 12 bytes fit the larger entry
        // header, and the 4-byte reply holds one int.
        ByteBuffer buffer = ByteBuffer.allocate(12);
        ChunkBuffer responseBuffer = new ChunkBuffer(ByteBuffer.allocate(4));
        BufferDataOutputStream bufferDataOutputStream = BufferDataOutputStream.wrapWithOutput(buffer, false);

        try {
            for (int partitionNumber = 0; partitionNumber < NamedMapConstants.PART_DEF_MAXPART; partitionNumber++) {
                bufferDataOutputStream.reset();
                StateServerKey stateServerKey = getStateServerKey(_appId, partitionNumber, -85, true);

                initializeGetRequestBuffer(bufferDataOutputStream, null, null, _keySerializer, _fixedValueLength);

                ReadKeyValueChunkRequest readKeyValueChunkRequest = new ReadKeyValueChunkRequest(stateServerKey, bufferDataOutputStream.getBuffer(), responseBuffer, false);
                ReadKeyValueChunkReply reply = ClientConnectionChannel.getInstance().send(readKeyValueChunkRequest);

                if (reply.getOperationStatus() == StateServerResult.Success) {
                    int size = BitConverter.getInt(responseBuffer.getBuffer(), 0);
                    totalSize += size;
                }
            }

            return totalSize;

        } catch (StateServerException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Removes all elements from the hash table.
     */
    public void clear() {
        try {
            DataAccessor.clearObjects(_appId);
        } catch (StateServerException e) {
            throw new RuntimeException("StateServer returned an error.", e);
        }
    }

    /**
     * Returns a BulkLoader interface that can be used to write many slices of key-value pairs more efficiently.
     *
     * @return a BulkLoader interface that can be used to write many slices of key-value pairs more efficiently.
     */
    public BulkLoader<K, V> getBulkPut() {
        return new BulkLoaderImpl<K, V>(_appId, this, this._keySerializer, this._valueSerializer);
    }


    /**
     * The 1024 here must match the partition loop in size().
     */
    int getPartition (byte[] key) {
        return ((int) (Hashing.getHash(key) % 1024L));
    }

    public AvailabilityMode getAvailabilityMode() {
        return _availabilityMode;
    }

    public void setAvailabilityMode(AvailabilityMode availabilityMode) {
        this._availabilityMode = availabilityMode;
    }


    /**
     *  @param key               StateServer key under which to store this chunk
     * @param chunk             byte array representing data
     * @param numberOfEntries   number of entries in this chunk.
     * @param numberOfBlocks    Number of variable-sized blocks in this chunk.
     * @param enableReplication Whether to enable replication for the data in this chunk.
     * @return version number of modifed chunk written.
     * @throws StateServerException Either a network error occurred, or there was an error that the StateServer returned while performing the request.
     */
    public static int writeChunkOut(StateServerKey key, final ByteBuffer chunk, int numberOfEntries, int numberOfBlocks, boolean enableReplication)
            throws StateServerException {

        // The server chunk is sized for at least 950 blocks. With 3 blocks this is 12 + 136 * 950
        // = 129212 bytes, and above 950 blocks it grows with the count.
        int serverChunkSize = 12 + 136 * (Math.max(950, numberOfBlocks));
        ObjectArray objectArray = new ObjectArray(chunk.array(), 0, chunk.limit());

        int version = 16777214;
        int retryCount = 0;
        // The request is rebuilt and resent while the reply version is 16777214, up to 100
        // attempts. If it is still 16777214 after that, a StateServerException is raised.
        while (retryCount < 100 && version == 16777214) {
            PutObjectRequest request = new PutObjectRequestBuilder<>(key).withKeyValueChunk(numberOfEntries, serverChunkSize).enableReplication(enableReplication).buildPutObjectRequest(objectArray);
            PutObjectReply reply = ClientConnectionChannel.getInstance().send(request);
            version = reply.getObjectVersion();
            retryCount++;
        }

        if (version == 16777214)
            throw new StateServerException(StatusCodes.OP_FAILED, "Error occured while writing key-value chunk. Return code = " + version);
        return version;
    }


    /**
     * Appends one entry at the buffer position: header gap, key, optional value, then backfills
     * the header. Returns false, leaving partial bytes, when the header does not fit or the stream
     * overflows. Serializer failures become IOException.
     */
    static boolean writeKeyValue(BufferDataOutputStream dataOutput, Object key, byte[] keybuffer, CustomSerializer keySerializer, Object value, CustomSerializer valueSerializer, int version, boolean fixedValueLength, int valueLength) throws IOException {
        ByteBuffer buffer = dataOutput.getBuffer();
        int keyValSize;
        int endOfBuffer;
        int keyValHeaderPosition = buffer.position();
        // These header sizes must match the value offsets used when reading in get.
        final int keyValHeaderLength = fixedValueLength ? 8 : 12;

        // leave the header open
        if (buffer.remaining() <= keyValHeaderLength) {
            // not enough space in the buffer to write header
            return false;
        }


        buffer.position(keyValHeaderPosition + keyValHeaderLength);

        // everything is initialized, write the key and value into it
        keyValSize = buffer.position();

        // Prebuilt key bytes are copied as-is; otherwise the key is serialized in place.
        if (keybuffer != null)  dataOutput.write(keybuffer, 0, keybuffer.length);
        else {
            try {
                keySerializer.serialize(dataOutput, key);
            } catch (ObjectNotSupportedException e) {
                throw new IOException("Cannot serialize key.", e);
            }
        }


        if (dataOutput.isOverflown()) {
            return false;
        }

        // update the buffer after key is serialized in case it expanded buffer size
        buffer = dataOutput.getBuffer();

        // calculate the key length based on final position in the buffer
        int keyLength = buffer.position() - keyValSize;

        int valueLength2 = 0;
        // A null value writes no bytes and records value length 0.
        if (value != null) {
            valueLength2 = buffer.position();
            try {
                valueSerializer.serialize(dataOutput, value);
            }
            catch (ObjectNotSupportedException e) {
                throw new IOException("Cannot serialize value.", e);
            }

            if (dataOutput.isOverflown()) {
                return false;
            }

            buffer = dataOutput.getBuffer();

            valueLength2 = buffer.position() - valueLength2;

            // A fixed-length serializer must produce exactly valueLength bytes.
            if (fixedValueLength && valueLength2 != valueLength)
                throw new IOException("Value length does not match. Expected = " + valueLength + " Actual = " + valueLength2);
        }


        // rewrite any changes to the ByteBuffer, but make sure we don't truncate anything
        // needs to set the new position here rather than reset it since we need all bytes
        endOfBuffer = buffer.position();

        // Lengths are known only after serialization, so the header is backfilled here. The
        // position then returns to the end so the entry is not truncated.
        buffer.position(keyValHeaderPosition);

        // write the header KV fields
        if (fixedValueLength) Structures.write_HSV_KVAL_FIXEDVAL_HDR(buffer, keyLength, version);
        else Structures.write_HSV_KVAL_HDR(buffer, keyLength, version, valueLength2);

        buffer.position(endOfBuffer);

        return true;
    }

    /**
     * Builds a read request of entry header plus key. A null key gives a header-only request with
     * key length 0, as size() sends. Unlike writeKeyValue, overflow throws instead of returning
     * false.
     */
    static void initializeGetRequestBuffer(BufferDataOutputStream dataOutput, Object key, byte[] keybuffer, CustomSerializer keySerializer, boolean fixedValueLength) throws IOException {
        ByteBuffer buffer = dataOutput.getBuffer();
        int keyValHeaderPosition = buffer.position();
        int keyValHeaderLength = fixedValueLength ? 8 : 12;

        // leave the header open too, it will be filled later
        buffer.position(keyValHeaderPosition + keyValHeaderLength);

        // everything is initialized, write the key into it
        int keyLength = 0;


        if (key != null) {
            int keyValSize = buffer.position();
            if (keybuffer != null) dataOutput.write(keybuffer, 0, keybuffer.length);
            else {
                try {
                    keySerializer.serialize(dataOutput, key);
                } catch (ObjectNotSupportedException e) {
                    throw new IOException("Cannot serialize key.", e);
                }
            }

            if (dataOutput.isOverflown()) {
                throw new IOException("Key does not fit in the buffer");
            }

            // update the buffer after key is serialized in case it expanded buffer size
            buffer = dataOutput.getBuffer();

            // calculate the key length based on final position in the buffer
            keyLength = buffer.position() - keyValSize;
        }

        // limit the buffer to the written request
        buffer.limit(buffer.position());
        // Version and value length in a read request are sent as 0.
        buffer.position(keyValHeaderPosition);

        // write the header KV fields
        if (fixedValueLength) Structures.write_HSV_KVAL_FIXEDVAL_HDR(buffer, keyLength, 0);
        else Structures.write_HSV_KVAL_HDR(buffer, keyLength, 0, 0);

    }


    /**
     * Serializing into a ByteArrayOutputStream means this step never overflows; the bytes are
     * copied into the request buffer afterward.
     */
    public byte[] serializeKey(Object key, CustomSerializer keySerializer) throws IOException {
        ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
        try {
            keySerializer.serialize(dataOutput, key);
        }
        catch (ObjectNotSupportedException e) {
            throw new IOException("Cannot serialize key.", e);
        }

        return dataOutput.toByteArray();
    }


    /**
     * Generates StateServer Key
     *
     * @param appId           Application ID the key will be associated with
     * @param keyID           KeyID, typically the partition number the key will be associated with
     * @param suffix          Suffix byte
     * @param isChunk         Whether the key refers to a chunk object
     * @return StateServer with appropriately set prefix and suffix bytes
     * @throws StateServerException
     */
    public static StateServerKey getStateServerKey(int appId, int keyID, int suffix, boolean isChunk) throws StateServerException {
        // key hashing is not used, the key ids are set directly on the key
        StateServerKey key = new StateServerKey(appId, new int[]{keyID, (byte) suffix & 0xFF, 0, 0}, null);
        // The suffix keeps only its low byte, so -86 is stored as 170 and -85 as 171.
        key.setUseKeyHashing(false);
        key.setChunkObject(isChunk);
        return key;
    }
}
