/*
 * Holds a reduce-side key list loaded by the KeyList base class and, when sorting is enabled,
 * orders it by deserializing keys straight from the loaded buffer and comparing them as Comparable
 * values. initialize() lets the base class fill the buffer first, then sorts keyOrder in place;
 * keyOffsets and valueLengths are only read, indexed by the original key number. Each side of a
 * comparison is decoded through its own deserializer.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.map.impl.ChunkBuffer;
import com.gallenia.soss.client.map.impl.KeyList;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ReduceKeyList<K> extends KeyList {

    protected final Logger _logger = LogManager.getLogger(this.getClass());
    Class<K> keyClass;
    boolean enableSorting;
    SerializerDeserializer<K> deserializer1;
    SerializerDeserializer<K> deserializer2;
    SerializationMode serializationMode;

    public ReduceKeyList(Class<K> keyClass, boolean enableSorting, boolean useMemoryMappedFile,
                         ChunkBuffer memoryMappedFile, SerializerDeserializer<K> sd1,
                         SerializerDeserializer<K> sd2, SerializationMode sm) throws IOException {
        super((byte) 0xA8, !enableSorting, useMemoryMappedFile, memoryMappedFile, sm);
        this.keyClass = keyClass;
        this.enableSorting = enableSorting;
        this.deserializer1 = sd1;
        this.deserializer2 = sd2;
        this.serializationMode = sm;
    }

    @Override
    public ChunkBuffer initialize(int partitionNumber, int appId) throws
            IOException {
        ChunkBuffer keylistBuffer = super.initialize(partitionNumber, appId);

        // Sorting is skipped for an empty list or a null buffer, so a non-Comparable key class
        // only fails when there is something to sort.
        if (this.enableSorting && this.getNumberOfKeys() > 0 && keylistBuffer != null) {
            sort(keylistBuffer.getBuffer());
        }
        return keylistBuffer;
    }

    void sort(final ByteBuffer buffer) throws IOException {
        // Keys are compared through a cast to Comparable, so the key class is checked once before
        // any key is decoded.
        if (!(Comparable.class.isAssignableFrom(keyClass))) {
            throw new IOException("Map output keys should implement WritableComparable if sorting is used.");
        }

        // The stream reads from the buffer's current position up to its limit, so setting the
        // position chooses which key is decoded next.
        final DataInputStream bufferInputStream = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                // Masking returns a byte such as 0xFF as 255 rather than -1, which the stream
                // would take as end of data.
                return buffer.position() < buffer.limit() ? 0x00FF & (int) buffer.get() : -1;
            }
        });

        try {
            // compare receives key numbers that index keyOffsets; after sorting, walking keyOrder
            // visits keys in ascending order, for example [0,1,2] holding keys "b","c","a" ends as
            // [2,0,1].
            Arrays.sort(keyOrder, new Comparator<Integer>() {
                private K value1;
                private K value2;

                @Override
                public int compare(Integer o1, Integer o2) {
                    try {

                        if (serializationMode == SerializationMode.DEFAULT) {
                            buffer.position(keyOffsets[o1]);

                            value1 = deserializer1.deserialize(bufferInputStream);

                            buffer.position(keyOffsets[o2]);
                            value2 = deserializer2.deserialize(bufferInputStream);
                        } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
                            // Each key is copied by its stored length and deserialized from its own stream
                            buffer.position(keyOffsets[o1]);
                            int firstValLen = valueLengths[o1];
                            byte[] firstValBytes = new byte[firstValLen];
                            // The stream's bulk read falls back to single-byte reads, so it
                            // returns -1 only when the position is already at the buffer limit.
                            int ret = bufferInputStream.read(firstValBytes, 0, firstValLen);
                            if (ret < 0) {
                                throw new IOException("Serialized value length does not match.");
                            }

                            // Decoding from a private copy keeps the deserializer from reading
                            // past the key's stored length.
                            ByteArrayInputStream firstValStream = new ByteArrayInputStream(firstValBytes);
                            DataInputStream firstInputStream = new DataInputStream(firstValStream);
                            value1 = deserializer1.deserialize(firstInputStream);

                            buffer.position(keyOffsets[o2]);
                            int secondValLen = valueLengths[o2];
                            byte[] secondValBytes = new byte[secondValLen];
                            ret = bufferInputStream.read(secondValBytes, 0, secondValLen);
                            ByteArrayInputStream secondValStream = new ByteArrayInputStream(secondValBytes);
                            DataInputStream secondInputStream = new DataInputStream(secondValStream);
                            value2 = deserializer2.deserialize(secondInputStream);

                        } else {
                            throw new IOException("Invalid Serialization Mode - " + serializationMode);
                        }
                    } catch (IOException e) {
                        // A Comparator cannot throw checked exceptions, so failures leave as
                        // RuntimeException and the outer catch turns them back into IOException.
                        throw new RuntimeException("Cannot deserialize keys from the key list.", e);
                    }
                    return ((Comparable) value1).compareTo(value2);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure inside the sort, including a deserialization error, reaches the caller
            // as an IOException with the cause attached.
            throw new IOException("Cannot sort keys in the key list.", ex);
        }
    }
}
