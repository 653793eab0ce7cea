/*
 * Runs a key query over a named map. Each evaluation pass serializes the keys of entries that pass
 * the condition into one byte array. Partial arrays are joined by merge, and run wraps the
 * combined bytes in an iterable that deserializes keys lazily. Keys are written and read in the
 * map's serialization mode: either back to back (DEFAULT) or each prefixed by a 4-byte
 * little-endian length (WRITE_DELIMITED). The writer and the reader must therefore see the same
 * mode.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapInvokable;
import com.gallenia.soss.client.map.NamedMapInvokableContext;
import com.gallenia.soss.client.map.QueryCondition;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

class QueryOperation<K,V> extends NamedMapInvokable<K,V,QueryCondition<K,V>, byte[]> {
    @Override
    public byte[] merge(byte[] left, byte[] right, QueryCondition condition) throws InvokeException {
        // Left bytes come first, then right. Each part is a whole sequence of encoded keys, so
        // plain concatenation keeps every key intact; for example, 10 and 6 bytes give a 16-byte
        // result.
        byte[] out = new byte[left.length + right.length];
        System.arraycopy(left, 0, out, 0, left.length);
        System.arraycopy(right, 0, out, left.length, right.length);
        return out;
    }

    @Override
    public byte[] evalPartialKeySet(NamedMapInvokableContext<K, V> context, QueryCondition<K, V> condition) throws InvokeException {
        ByteArrayOutputStream byteAssembler = new ByteArrayOutputStream();
        CustomSerializer<K> keySerializer = context.getMap().getKeySerializer();
        SerializationMode serializationMode = context.getMap().getSerializationMode();

        // Walks the entries through the context cursor, testing each key and value pair with the
        // condition.
        while (context.next()) {
            // check the predicate
            if (condition.check(context.getKey(), context.getValue())) {
                try {
                    // add this object to a byte output stream
                    if (serializationMode == SerializationMode.DEFAULT) {
                        // In DEFAULT mode no length is written, so reading back depends on the
                        // deserializer consuming exactly one key's bytes.
                        keySerializer.serialize(byteAssembler, context.getKey());
                    } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
                        // The key is staged in its own stream so its byte length is known before
                        // the prefix is written.
                        ByteArrayOutputStream keyStream = new ByteArrayOutputStream();
                        keySerializer.serialize(keyStream, context.getKey());
                        int keyLen = keyStream.size();
                        // The length prefix is little-endian, so keyLen 5 becomes bytes 05 00 00
                        // 00; run decodes it with the same byte order.
                        byte[] keyLenBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(keyLen).array();
                        byteAssembler.write(keyLenBytes,0, 4);
                        byteAssembler.write(keyStream.toByteArray(),0, keyLen);
                    }
                }
                catch (Exception e) {
                    // the type may be unknown
                    throw new InvokeException(e);
                }
            }
        }

        // create the byte array from the collected keys
        return byteAssembler.toByteArray();
    }

    static <K,V> Iterable<K> run(final NamedMap<K,V> map, QueryCondition<K,V> condition, long timeout, TimeUnit timeUnit) throws InvokeException {
        final SerializationMode serializationMode = map.getSerializationMode();
        // run it on each node
        byte[] result = map.invoke(new QueryOperation<K,V>(), condition, timeout, timeUnit);

        // A null result yields an empty iterable whose hasNext is false, so callers can loop
        // without a null check.
        if (result == null) {
            // return a default iterator
            return new Iterable<K>() {
                @Override
                public Iterator<K> iterator() {
                    return new Iterator<K>() {
                        @Override
                        public boolean hasNext() {
                            return false;
                        }

                        @Override
                        public K next() {
                            return null;
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException("Cannot remove keys.");
                        }
                    };
                }
            };
        }

        /*
            we will create an iterable. The byte array is wrapped in a byte array stream, gradually
            deserializing the keys.
         */
        final ByteArrayInputStream stream = new ByteArrayInputStream(result);
        // The stream is created once, outside iterator(), so every iterator from this iterable
        // shares it and consumes keys from the same position.
        final CustomSerializer<K> serializer = map.getKeySerializer();

        return new Iterable<K>() {
            @Override
            public Iterator<K> iterator() {
                return new Iterator<K>() {
                    @Override
                    public boolean hasNext() {
                        // ByteArrayInputStream.available reports the unread byte count, so
                        // iteration continues until the concatenated bytes are exhausted.
                        return stream.available() != 0;
                    }

                    @Override
                    public K next() {
                        // Iterator.next cannot throw checked exceptions, so deserialization and IO
                        // failures are rethrown wrapped in RuntimeException.
                        try {
                            if (serializationMode == SerializationMode.DEFAULT) {
                                return serializer.deserialize(stream);
                            } else if (serializationMode == SerializationMode.WRITE_DELIMITED) {
                                byte[] keyLenBytes = new byte[4];
                                // read returns -1 only when no bytes remain in the stream.
                                int ret = stream.read(keyLenBytes, 0, 4);
                                if (ret < 0) {
                                    throw new IOException("Could not read key length from stream.");
                                }
                                int keyLen = ByteBuffer.wrap(keyLenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                // The decoded length sizes the buffer that holds exactly one key's
                                // bytes.
                                byte[] keyBytes = new byte[keyLen];
                                ret = stream.read(keyBytes, 0, keyLen);
                                if (ret < 0) {
                                    throw new IOException("Could not read key from stream.");
                                }
                                ByteArrayInputStream keyStream = new ByteArrayInputStream(keyBytes);
                                // Each delimited key is deserialized from its own stream, so the
                                // serializer cannot read into the next key's bytes.
                                return serializer.deserialize(keyStream);
                            } else {
                                throw new IOException("Unknown SerializationMode: " + serializationMode);
                            }
                        }
                        catch (Exception e) {
                            // type is not supported
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("Cannot remove keys.");
                    }
                };
            }
        };
    }
}
