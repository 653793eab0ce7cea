package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.QueryCondition;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class is a value-matching implementation of QueryCondition.
 * It serializes its value with the map's value serializer, and upon deserialization it contains
 * a deserialized version of the value object to check for matches.
 */
class FindValueCondition<K, V> implements QueryCondition<K, V> {
    /**
     * The value to test.
     */
    private V value;

    /**
     * The serializer class to use to serialize/deserialize the object.
     */
    private Class<? extends CustomSerializer> valueSerializerClass;

    /**
     * The value class to provide to the CustomSerializer.
     */
    private Class<V> valueClass;

    public FindValueCondition(NamedMap<K, V> map, V value) {
        this.value = value;
        this.valueSerializerClass = map.getValueSerializer().getClass();
        this.valueClass = map.getValueSerializer().getObjectClass();
    }

    /**
     * Check to see if the Map Entry matches the instances of the value.
     *
     * @param key   the entry's key
     * @param value the entry's value
     * @return true if the provided value equals the instance's value.
     */
    @Override
    public boolean check(K key, V value) {
        return value.equals(this.value);
    }

    /**
     * Serialize the object.  Uses the CustomSerializer to write the object.
     *
     * @param out the stream to write to
     * @throws IOException if the value cannot be serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.valueSerializerClass);
        out.writeObject(this.valueClass);
        try {
            RunParallelOperation.instantiate(this.valueSerializerClass).serialize(out, this.value);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Deserialize the object.  Uses the CustomSerializer to read the object.
     *
     * @param in the stream to read from
     * @throws IOException if the value cannot be deserialized.
     * @throws ClassNotFoundException if a serialized class cannot be found.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        this.valueSerializerClass = (Class<? extends CustomSerializer>) in.readObject();
        this.valueClass = (Class<V>) in.readObject();
        try {
            CustomSerializer<V> valueSerializer = RunParallelOperation.instantiate(this.valueSerializerClass);
            valueSerializer.setObjectClass(this.valueClass);
            this.value = valueSerializer.deserialize(in);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

}
