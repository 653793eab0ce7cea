package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ObjectNotSupportedException;
import com.gallenia.soss.client.pmi.InvocationGridLocalCache;
import com.gallenia.soss.client.pmi.InvocationWorker;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * Default serializer based on Java object serialization.
 */
public class DefaultSerializer extends CustomSerializer {

    /**
     * This class provides the ability to deserialize objects using an application-defined ClassLoader.
     */
    static class ClassLoaderObjectInputStream extends ObjectInputStream {

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // This will work for classes that are part of the client's runtime environment.
                return super.resolveClass(desc);
            } catch (ClassNotFoundException cnfe) {
                if (InvocationWorker.isInvocationWorker()) {
                    try {
                        // Inside an invocation worker, ask the invocation grid's class loader for the desired class:
                        return InvocationGridLocalCache.getClassLoader().loadClass(desc.getName());
                    } catch (Exception icnfe) {
                        // Ignore. We'll pass the non-resolvable exception back to the caller in a moment.
                    }
                }
                throw new ClassNotFoundException(desc.getName());
            }
        }

        ClassLoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }
    }

    /**
     * Serialize an arbitrary object into an OutputStream. If the OutputStream is an ObjectOutputStream, then
     * ObjectOutputStream's serializer is used. Otherwise, a new ObjectOutputStream is constructed.
     *
     * @param out The stream to which the object should be serialized.
     * @param o   Generic object to be serialized.
     * @throws java.io.IOException If there IO issues with serialization.
     */
    @Override
    public void serialize(OutputStream out, Object o) throws ObjectNotSupportedException, IOException {
        ObjectOutputStream objectOutputStream;
        if (out instanceof ObjectOutputStream) {
            objectOutputStream = (ObjectOutputStream) out;
        } else {
            objectOutputStream = new ObjectOutputStream(out);
        }
        objectOutputStream.writeObject(o);
    }

    /**
     * Deserialize an arbitrary object from an InputStream. If the InputStream is an ObjectInputStream, then
     * ObjectInputStream's deserialize method is used. Otherwise, a new ObjectInputStream is constructed.
     *
     * @param in The stream from which the object should be deserialized.
     * @return The deserialized object.
     * @throws java.io.IOException           If there IO issues with serialization.
     * @throws ClassNotFoundException If class used to serialize value is not found.
     */
    @Override
    public Object deserialize(InputStream in) throws ObjectNotSupportedException, IOException, ClassNotFoundException {
        ObjectInputStream objectInputStream;
        if (in instanceof ObjectInputStream) {
            objectInputStream = (ObjectInputStream) in;
        } else {
            objectInputStream = new ClassLoaderObjectInputStream(in);
        }
        return objectInputStream.readObject();
    }
}
