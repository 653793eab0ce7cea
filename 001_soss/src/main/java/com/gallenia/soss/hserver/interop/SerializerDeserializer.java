/*
 * Converts values of one type to and from streams, using a supplied CustomSerializer when one is
 * given and standard Java serialization otherwise. Checked failures from either path are rethrown
 * as IOException. Inside an invocation worker, classes named in a Java-serialized stream are
 * looked up first through the invocation grid's class loader.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ObjectNotSupportedException;
import com.gallenia.soss.client.pmi.InvocationGridLocalCache;
import com.gallenia.soss.client.pmi.InvocationWorker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class SerializerDeserializer<T> {

    public final Class<T> objectType;
    public final CustomSerializer<T> customSerializer;
    public T object;

    public SerializerDeserializer(Class<T> objectType, CustomSerializer<T> serializer) {
        this.objectType = objectType;
        this.customSerializer = serializer;
    }

    public T deserialize(DataInputStream input) throws IOException {
        try {
            if (this.customSerializer == null) {
                // Each call opens a new ObjectInputStream, which reads a stream header first; this
                // matches serialize, which writes a fresh header per object through a new
                // ObjectOutputStream.
                return (T) new InvocationGridObjectInputStream(input).readObject();
            } else {
                return this.customSerializer.deserialize(input);
            }
        }
        catch (ClassNotFoundException e ) {
            throw new IOException("Deserialization failed.", e);
        }
        catch (ObjectNotSupportedException onse) {
            throw new IOException("Deserialization failed.", onse);
        }
    }

    public void serialize(DataOutputStream out, T object) throws IOException {
        if (this.customSerializer == null) {
            new ObjectOutputStream(out).writeObject(object); // will use the default
        } else {
            try {
                this.customSerializer.serialize(out, object);
            }
            catch (ObjectNotSupportedException onse) {
                throw new IOException("Serialization failed.", onse);
            }
        }
    }

    private class InvocationGridObjectInputStream extends ObjectInputStream {

        private InvocationGridObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

            // Any failure of the cache's class loader, not only a missing class, falls through to
            // standard resolution.
            if (InvocationWorker.isInvocationWorker()) {
                try {
                    return InvocationGridLocalCache.getClassLoader().loadClass(desc.getName());
                } catch (Exception cnfe) {
                    // fall back, see if the regular class loader can find it
                }
            }
            // Outside a worker, or after a failed lookup, the default ObjectInputStream resolution
            // is used.
            return super.resolveClass(desc);
        }
    }


}
