/*
 * Converts objects to and from byte ranges, using a supplied CustomSerializer when given and Java
 * serialization otherwise or when the custom one fails. An ObjectArray holds the source object, or
 * null when built from bytes, plus an array with an offset and count that every constructor checks
 * through verify(). Serializing writes into a growable buffer whose backing array is kept without
 * copying, so only the counted range is meaningful, and the static serialize trims it.
 * Deserializing reads that range, resolving classes through the grid-local class loader inside an
 * invocation worker.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.pmi.InvocationGridLocalCache;
import com.gallenia.soss.client.pmi.InvocationWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectArray {
    static Logger log = LogManager.getLogger(ObjectArray.class);

    public final Object obj;
    public final byte[] bytes;
    public final int offset;
    public final int count;

    public ObjectArray(Object obj, CustomSerializer cs) {
        this.obj = obj;
        // The buffer starts at 1024 bytes and grows as needed, and the array returned is the
        // internal buffer, so it can be longer than the data; count therefore comes from size()
        // rather than bytes.length.
        SerializingStream objStream = new SerializingStream(1024);
        this.bytes = objStream.serialize(obj, cs);

        this.offset = 0;
        this.count = objStream.size();
        verify();
    }

    public ObjectArray(byte[] bytes, int offset, int count) {
        this(null, bytes, offset, count);
    }

    public ObjectArray(Object obj, byte[] bytes, int offset, int count) {
        this.obj = obj;
        this.bytes = bytes;
        this.offset = offset;
        this.count = count;
        verify();
    }

    private static class SerializingStream extends ByteArrayOutputStream {
        public SerializingStream(int size) {
            super(size);
        }

        public byte[] serialize(Object obj) {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(this);
                oos.writeObject(obj);
                oos.close();
            } catch (IOException ioe) {
                throw new RuntimeException("Unable to serialize object.", ioe);
            }
            // buf is read only after writing because the stream replaces it while growing; the
            // tail past size() is unused capacity.
            return super.buf; // avoid copying via direct access to array
        }

        public byte[] serialize(Object obj, CustomSerializer cs) {
            if (cs == null) {
                return serialize(obj);
            }

            try {
                cs.serialize(this, obj);
                close();
            } catch (Exception se) {
                // fall back to standard Java serialization
                reset();
                try {
                    return serialize(obj);
                } catch (Exception e) {
                    // Ignore this exception.  The original exception is important.
                }

                throw new RuntimeException(se);
            }
            return super.buf;
        }
    }

    static class ClassLoaderObjectInputStream extends ObjectInputStream {

        ClassLoaderObjectInputStream(InputStream input) throws IOException {
            super(input);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Inside an invocation worker, classes are first looked up through the grid-local
            // class loader; any failure there falls back to the default resolution.
            if (InvocationWorker.isInvocationWorker()) {
                try {
                    Class cls = InvocationGridLocalCache.getClassLoader().loadClass(desc.getName());
                    return cls;
                } catch (Exception e) {
                    // fall through to the default resolution
                }
            }

            try {
                Class cls = super.resolveClass(desc);
                return cls;
            } catch (ClassNotFoundException ex) {
                log.info("Exception thrown by super.");
                // The rethrown exception carries only the class name.
                throw new ClassNotFoundException(desc.getName());
            }
        }
    }

    private Object deserializeObject(CustomSerializer cs) throws IOException, ClassNotFoundException {
        // A null array yields null; verify() allows that only when count is 0.
        if (bytes == null) {
            return null;
        }

        Exception save = null;

        ByteArrayInputStream stream = new ByteArrayInputStream(bytes, offset, count);
        if (cs != null) {
            try {
                Object o = cs.deserialize(stream);
                stream.close();
                return o;
            } catch (Exception ex) {
                save = ex;
                // The mark of a ByteArrayInputStream starts at the given offset, so reset()
                // rewinds to the start of the range for the Java serialization attempt.
                stream.reset();
            }
        }

        try {
            ObjectInputStream ois = new ClassLoaderObjectInputStream(stream);
            Object deserializedObject = ois.readObject();
            ois.close();
            return deserializedObject;
        } catch (Exception ex) {
            // When both decoders fail, the custom serializer's exception is reported instead of
            // the Java one.
            if (save == null) {
                throw new IOException(ex);
            } else {

                throw new IOException(save);
            }
        }
    }

    public static Object deserialize(byte[] bytes, int offset, int count, CustomSerializer cs) throws IOException, ClassNotFoundException {
        ObjectArray oa = new ObjectArray(bytes, offset, count);
        return oa.deserializeObject(cs);
    }

    public static Object deserialize(byte[] bytes, CustomSerializer cs) throws IOException, ClassNotFoundException {
        // Unlike the ranged overload, a null array throws NullPointerException here from
        // bytes.length.
        return deserialize(bytes, 0, bytes.length, cs);
    }

    public static byte[] serialize(Object s, CustomSerializer cs) {
        ObjectArray oa = new ObjectArray(s, cs);
        // Trims the buffer to the data: an object that serializes to 300 bytes comes back as a
        // 300-byte array although the buffer holds 1024.
        return Arrays.copyOf(oa.bytes, oa.count);
    }

    public static byte[] serialize(Object s) {
        return serialize(s, null);
    }

    private void verify() {
        // Rejects counts above 1073741824 bytes, negative offsets or counts, and ranges that run
        // past the array end; with count 0 the array may be null.
        if (count > 1073741824)
            throw new IllegalArgumentException("object is larger than maximum size (1073741824 bytes).");
        if (offset < 0)
            throw new IllegalArgumentException("offset must not be less than zero.");
        if (count < 0)
            throw new IllegalArgumentException("count must not be less than zero.");
        if (count > 0 && bytes == null)
            throw new NullPointerException("bytes must not be null if count is greater than zero.");
        if (count > 0 && bytes.length - offset < count)
            throw new IllegalArgumentException("offset and length were out of bounds for the array or count is greater than the number of elements from index to the end of the source collection.");
    }
}
