/*
 * Reads one partition's key list for a named map from the state server and records, for each
 * entry, its key id, key offset, key length and value length. It then either groups those entries
 * into size-bounded chunk requests or deserializes the keys in place. initialize must run first:
 * it fetches the list through readKeylist, directly or on the connection pool, and parses the list
 * header and each entry header into parallel arrays. getChunkRequests walks the arrays in keyOrder
 * to build KeyValueChunkRequest objects, whose createRequest and followUpRequest write the wire
 * buffers. readKeys re-runs initialize for every partition, so the arrays always describe the most
 * recently initialized partition.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ObjectNotSupportedException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkReply;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkRequest;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class KeyList {

    /**
     * Server key id of each entry, indexed by its position in the list; refilled by every
     * successful initialize.
     */
    private int[] keyIds;

    //keyOffset:
    //If omitKeys is false, points to the key in buffer.
    //Otherwise, points to the start of the next key, since the client does not have the key being deserialized.
    protected int[] keyOffsets;

    /**
     * Value length per entry; when the list header gives a fixed value length, every slot holds
     * that value.
     */
    protected int[] valueLengths;
    protected int[] keyLengths;
    /**
     * Entry indices in the order getChunkRequests visits them; initialize sets it to 0, 1, 2 and
     * so on.
     */
    protected Integer[] keyOrder;
    private int partition;
    private int numKeys;
    /**
     * Largest key length plus value length seen; it is set to 0 when the partition's list is not
     * found.
     */
    private int largestKeyValue;
    /**
     * Passed to getStateServerKey, so it selects which server object the key list is read from.
     */
    protected final byte operation;
    /**
     * When true, the list request asks the server to leave out key bytes, initialize does not step
     * over keys, and readKeys refuses to run.
     */
    protected final boolean omitKeys;
    protected final boolean useMemoryMappedFile;
    protected SerializationMode serializationMode;
    /**
     * Reply buffer that readKeylist fills when useMemoryMappedFile is set; otherwise a null target
     * is passed.
     */
    ChunkBuffer memoryMappedFile;

    /**
     * Class to handle the communication to read the key list in a particular partition of a namedmap
     */
    public KeyList(byte operation, boolean omitKeys, boolean useMemoryMappedFile, ChunkBuffer memoryMappedFile, SerializationMode sm) throws IOException {
        this.operation = operation;
        this.omitKeys = omitKeys;
        this.useMemoryMappedFile = useMemoryMappedFile;
        this.memoryMappedFile = memoryMappedFile;
        this.serializationMode = sm;
    }

    /**
     * Sends a request to the server to read keys for a particular partition of a named map
     *
     * @param partitionNumber partition to act on
     */

    public ChunkBuffer initialize(int partitionNumber, int appId) throws IOException {
        // Delegates with useThreadPool set to true, so the read goes through the connection pool.
        return initialize(partitionNumber, appId, true);
    }

    /**
     * Initialize the internal state from the buffer
     * @param useThreadPool whether to read the key list through the server connection pool
     */
    public ChunkBuffer initialize(int partitionNumber, int appId, boolean useThreadPool) throws IOException {
        partition = partitionNumber;

        // The shared buffer's limit and position are reset so the reply is written from offset 0
        // across the full capacity, whatever limit an earlier parse left behind.
        ChunkBuffer readInto = useMemoryMappedFile ? memoryMappedFile : null;
        if (readInto != null && readInto.getBuffer() != null) {
            ByteBuffer b = readInto.getBuffer();
            b.limit(b.capacity());
            b.position(0);
        }

        ChunkBuffer returnedBuffer;
        if (!useThreadPool)
            returnedBuffer = readKeylist(partitionNumber, appId, readInto);
        else {
            try {
                // The read is scheduled on the pool and get() blocks for it, so the caller
                // receives the same buffer a direct call would return.
                returnedBuffer = ServerConnectionPool.getInstance().schedulePriorityLocalOperation("KeyList", new Callable<ChunkBuffer>() {
                    @Override
                    public ChunkBuffer call() throws Exception {
                        return readKeylist(partitionNumber, appId, readInto);
                    }
                }).get();
            } catch (InterruptedException e) {
                //TODO: verify this strategy
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before rethrowing, so code further up can still
                // see the interruption.
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                // get() wraps any exception from readKeylist in ExecutionException; it is rethrown
                // here as an IOException with the original cause.
                throw new IOException("Error while reading keylist", e);
            }
        }

        // A null buffer means the server reported the partition's object as not found, which is
        // treated as an empty partition.
        if (returnedBuffer == null) {
            numKeys = 0;
            largestKeyValue = 0;
            return null;
        }
        ByteBuffer buffer = returnedBuffer.getBuffer();
        Structures.HSV_KVLIST_HDR keylist_header = new Structures.HSV_KVLIST_HDR();
        // Reading the list header moves the position to the first entry header.
        Structures.read_HSV_KVLIST_HDR(buffer, keylist_header);
        numKeys = keylist_header.nkeys;
        int valueLength = keylist_header.vallen;
        // A positive list-wide vallen means all entries use the shorter fixed-value header; with
        // vallen 8, every valueLengths slot becomes 8.
        boolean fixedSizeValue = valueLength > 0;
        keyIds = new int[numKeys];
        keyOffsets = new int[numKeys];
        keyLengths = new int[numKeys];
        valueLengths = new int[numKeys];
        keyOrder = new Integer[numKeys];
        Structures.HSV_KVAL_HDR keyHeader = new Structures.HSV_KVAL_HDR();
        Structures.HSV_KVAL_FIXEDVAL_HDR fixedValueKeyHeader = new Structures.HSV_KVAL_FIXEDVAL_HDR();
        for (int i = 0; i < numKeys; i++) {
            if (fixedSizeValue) {
                Structures.read_HSV_KVAL_FIXEDVAL_HDR(buffer, fixedValueKeyHeader);
                keyIds[i] = fixedValueKeyHeader.key_id;
                keyLengths[i] = fixedValueKeyHeader.keylen;
                valueLengths[i] = valueLength;


            } else {
                Structures.read_HSV_KVAL_HDR(buffer, keyHeader);
                keyIds[i] = keyHeader.key_id;
                keyLengths[i] = keyHeader.keylen;
                valueLengths[i] = keyHeader.vallen;
            }
            // The position just after the entry header is recorded. Only key bytes are skipped, so
            // the list holds headers and keys but no value bytes.
            keyOffsets[i] = buffer.position();
            keyOrder[i] = i;
            if (!omitKeys) {
                buffer.position(buffer.position() + keyLengths[i]);
            }

            // Example: a key of 10 bytes with a value of 100 bytes gives 110.
            int keyValueLength = keyLengths[i] + valueLengths[i];
            if (keyValueLength > largestKeyValue) {
                largestKeyValue = keyValueLength;
            }

        }
        // Leftover bytes mean the headers and the data disagree; this check is made only when the
        // reply is not in the memory-mapped buffer.
        if (buffer.position() != buffer.limit() && !useMemoryMappedFile)
            throw new IOException("There is more data in the key list to be read, after all keys were read " + buffer.position() + "," + buffer.limit() + "," + keyHeader.keylen);

        return returnedBuffer;
    }

    protected ChunkBuffer readKeylist(int partitionNumber, int appId, ChunkBuffer readInto) throws IOException {
        // The 12-byte request holds only a list header; flag 32 has the same value as
        // KVL_FLAG_OMIT_KEYS (0x20).
        ByteBuffer requestBuffer = ByteBuffer.allocate(12);
        Structures.write_HSV_KVLIST_HDR(requestBuffer, omitKeys ? (byte) 32 : (byte) 0, (byte) 0, 0, 0);

        try {
            StateServerKey ssk = NamedMapServerTransport.getStateServerKey(appId, partitionNumber, operation, true);
            ReadKeyValueChunkRequest request = new ReadKeyValueChunkRequest(ssk, requestBuffer, readInto, true);
            ReadKeyValueChunkReply readResult =
                    ClientConnectionChannel.getInstance().send(request);
            // ObjectNotFound is turned into null, which initialize treats as zero keys; any other
            // status returns the reply buffer.
            if (readResult.getOperationStatus() == StateServerResult.ObjectNotFound) {
                return null;
            } else {
                return readResult.getReadBuffer();
            }
        } catch (StateServerException e) {
            // Server failures reach the caller as IOException, with the StateServerException kept
            // as the cause.
            throw new IOException("Cannot read key list from the server.", e);
        }
    }

    /**
     * Calculates the set of chunks to issue based on the size of the chunks sent to the client, if makePartialChunks
     * is enabled it will guarantee the returned chunks will each contain at least one request, if its set of keys are too
     * large to be returned in a single chunk, these will be "chunked" into partialChunks
     *
     * @param targetChunkSize Maximum size of a chunk of data
     */

    public List<KeyValueChunkRequest> getChunkRequests(int targetChunkSize, boolean makePartialChunks) throws IOException {

        List<KeyValueChunkRequest> chunkRequests = new ArrayList<KeyValueChunkRequest>();

        // Every chunk starts with a 16-byte header, so the running size starts at 16 and returns
        // to 16 for each new chunk.
        int chunkSize = 16; //header size
        List<Integer> keyIdList = new ArrayList<Integer>();
        int keyCounter = 0;
        while (keyCounter < numKeys) {
            int nextKeyIndex = keyOrder[keyCounter];
            // Example: a key of 20 bytes plus a value of 100 bytes gives an entry of 132 bytes.
            int keyValueSize = valueLengths[nextKeyIndex] + keyLengths[nextKeyIndex] + 12; //each key-value entry in a chunk has a 12 byte header
            // Example with a target of 1000 and entries of 132 bytes: 16 + 7 × 132 = 940, and the
            // eighth entry would reach 1072. The chunk is closed with 7 keys, and keyCounter stays
            // put so that entry starts the next chunk.
            if (keyValueSize + chunkSize > targetChunkSize) {
                if (!keyIdList.isEmpty()) {
                    // The list is copied because keyIdList is cleared and reused. A memory-mapped
                    // read always asks for the full target size, not the bytes used.
                    chunkRequests.add(new KeyValueChunkRequest(partition, new ArrayList<Integer>(keyIdList), useMemoryMappedFile ? targetChunkSize : chunkSize, false));
                } else {
                    //This happens when a single <key, value> pair doesn't fit in one chunk
                    //We will either create a partial chunk, or create a chunk we know doesn't fit in memory
                    if (makePartialChunks) {
                        // A partial request asks for target-sized chunks; the single oversized
                        // pair then arrives over several replies driven by followUpRequest.
                        chunkRequests.add(new KeyValueChunkRequest(partition, Arrays.asList(keyIds[nextKeyIndex]), targetChunkSize, true));
                    } else {
                        // Without partial chunks, one chunk is sized to hold the whole pair plus
                        // the header, even though it exceeds the target.
                        chunkRequests.add(new KeyValueChunkRequest(partition, Arrays.asList(keyIds[nextKeyIndex]), keyValueSize + chunkSize, false));
                    }
                    // Only this branch advances past a key that was not added, because the key was
                    // placed in a request of its own.
                    keyCounter++;
                }
                chunkSize = 16;
                keyIdList.clear();
            } else {
                keyIdList.add(keyIds[nextKeyIndex]);
                chunkSize += keyValueSize;
                keyCounter++;
            }
        }

        //Last chunk
        if (keyIdList.size() > 0) {
            chunkRequests.add(new KeyValueChunkRequest(partition, new ArrayList<Integer>(keyIdList), useMemoryMappedFile ? targetChunkSize : chunkSize, false));
        }

        // Each key must land in exactly one request, so the key counts across all requests must
        // add up to numKeys.
        int chunkedKeys = 0;
        for (KeyValueChunkRequest request : chunkRequests) {
            chunkedKeys += request.keyIds.size();
        }

        if (chunkedKeys != numKeys) {
            throw new RuntimeException("Number of keys in the chunk does not match the total number of keys");
        }
        return chunkRequests;
    }

    public int getNumberOfKeys() {
        return numKeys;
    }

    /**
     * One chunk read: the partition, the key ids to fetch, the reply buffer size to request, and
     * whether a single pair is delivered in pieces.
     */
    public static class KeyValueChunkRequest {
        private int partition;
        private List<Integer> keyIds;
        private int chunkSize;
        private boolean partial;

        KeyValueChunkRequest(int partition, List<Integer> keyIds, int chunkSize, boolean partial) {
            this.partition = partition;
            this.keyIds = keyIds;
            this.chunkSize = chunkSize;
            this.partial = partial;
        }


        //Builds a request buffer holding the chunk header followed by the requested key ids
        public ByteBuffer createRequest() {
            // 16 header bytes plus 4 bytes per key id; 7 keys need 44 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(keyIds.size() * 4 + 16);
            // The last header field carries the cookie; -1 equals
            // NamedMapConstants.HSV_NULL_HASH_ID and is used for a first request.
            Structures.write_HSV_BUF_HDR(buffer, 0, keyIds.size(), chunkSize, -1);
            for (int keyId : keyIds) {
                BitConverter.putInt(buffer, keyId);
            }
            return buffer;
        }

        public void followUpRequest(ByteBuffer requestBuffer, int cookie, int targetSize) {
            // Follow-ups apply only to a partial request, which always holds exactly one key.
            if (!partial || keyIds.size() != 1) {
                throw new RuntimeException("Cannot create followup requests on non-partial chunk.");
            }

            // 20 bytes is the 16-byte header plus one key id. The rewind lets the caller's buffer
            // be reused and rewritten from offset 0.
            requestBuffer.limit(20);
            requestBuffer.rewind();
            // The cookie from the previous reply is sent back, with a new target size.
            Structures.write_HSV_BUF_HDR(requestBuffer, 0, 1, targetSize, cookie);
            BitConverter.putInt(requestBuffer, keyIds.get(0));
        }

        public boolean isPartial() {
            return partial;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public int getPartition() {
            return partition;
        }
    }

    /**
     * Calls initialize for partitions 0 to PART_DEF_MAXPART - 1 and collects every key into a
     * HashSet, so equal keys from different entries appear once.
     */
    public <K> Set<K> readKeys(int appId, CustomSerializer<K> customSerializer) throws IOException {
        if (omitKeys)
            throw new RuntimeException("Cannot read keys, if omitKeys = true.");

        Set<K> keys = new HashSet<K>();
        for (int partition = 0; partition < NamedMapConstants.PART_DEF_MAXPART; partition++) {
            ChunkBuffer chunkBuffer = initialize(partition, appId);
            // Partitions with no list are skipped.
            if (chunkBuffer == null || chunkBuffer.getBuffer() == null) continue;
            final ByteBuffer keyList = chunkBuffer.getBuffer();
            // The stream reads straight from the list buffer and returns -1 at its limit, so the
            // buffer position shows how many bytes a deserializer consumed.
            DataInputStream bufferInputStream = new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    return keyList.position() < keyList.limit() ? 0xff & keyList.get() : -1;
                }
            });

            for (int i = 0; i < numKeys; i++) {
                // Seeks to the key bytes recorded in initialize before each deserialization.
                keyList.position(keyOffsets[i]);
                K key = null;
                try {
                    if (serializationMode == SerializationMode.DEFAULT) {
                        // In DEFAULT mode the serializer reads from the shared stream, and the
                        // check after the try confirms it consumed exactly the key.
                        key = customSerializer.deserialize(bufferInputStream);

                    } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
                        // In WRITE_DELIMITED mode exactly keyLength bytes are copied, so the
                        // serializer sees only this key's bytes.
                        byte[] keyBytes = new byte[keyLengths[i]];
                        int ret = bufferInputStream.read(keyBytes, 0, keyLengths[i]);
                        // A negative count means the stream was already at the buffer limit.
                        if (ret < 0) {
                            throw new IOException("Key length did not match serialized length.");
                        }

                        ByteArrayInputStream keyStream = new ByteArrayInputStream(keyBytes);
                        key = customSerializer.deserialize(keyStream);
                    } else {
                        throw new IOException("Serialization Mode not defined.");
                    }
                    //Here in case the client has an error deserializing keys
                } catch (ClassNotFoundException e) {
                    throw new IOException("Deserialization failed.", e);
                } catch (ObjectNotSupportedException e) {
                    throw new IOException("Deserialization failed.", e);
                }

                // The position must have moved by exactly the key length; a key at offset 40 with
                // length 12 must leave the position at 52.
                if (keyList.position() - keyOffsets[i] != keyLengths[i]) {
                    throw new IOException("Cannot deserialize key, length does not match.");
                }
                keys.add(key);
            }
            // The buffer is released once all keys of this partition have been deserialized.
            chunkBuffer.release();
        }

        return keys;
    }
}
