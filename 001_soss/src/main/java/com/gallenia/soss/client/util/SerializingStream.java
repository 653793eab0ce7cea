/*
 * Serializes an object with Java object serialization into itself, a growable byte array, and
 * hands back either the backing array or an exact-length copy of the bytes written so far.
 */
package com.gallenia.soss.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class SerializingStream extends ByteArrayOutputStream {
    public SerializingStream(int initialCapacity) {
        super(initialCapacity);
    }
    
    public byte[] serialize(Serializable obj) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(this);
            oos.writeObject(obj);
            oos.close();
            
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to serialize object.", e);
        }
        // Returns the internal buffer itself, whose length is its capacity rather than the byte
        // count; trim() copies just the bytes written.
        return buf;  
    }
    
    public byte[] trim() {
        return Arrays.copyOf(buf, count);
    }
}
