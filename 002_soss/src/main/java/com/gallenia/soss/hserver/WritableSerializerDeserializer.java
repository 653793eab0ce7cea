package com.gallenia.soss.hserver;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.hserver.interop.SerializerDeserializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Without a custom serializer, a Hadoop Writable type is written with write and read back into a
 * new instance with readFields; everything else is handled as by SerializerDeserializer.
 */
public class WritableSerializerDeserializer<T> extends SerializerDeserializer<T> {
    private final boolean writable;

    public WritableSerializerDeserializer(Class<T> objectType, CustomSerializer<T> serializer) {
        super(objectType, serializer);
        this.writable = serializer == null && objectType != null && Writable.class.isAssignableFrom(objectType);
    }

    @Override
    public T deserialize(DataInputStream input) throws IOException {
        if (!writable) {
            return super.deserialize(input);
        }
        T object = ReflectionUtils.newInstance(objectType, null);
        ((Writable) object).readFields(input);
        return object;
    }

    @Override
    public void serialize(DataOutputStream out, T object) throws IOException {
        if (writable) {
            ((Writable) object).write(out);
        } else {
            super.serialize(out, object);
        }
    }
}
