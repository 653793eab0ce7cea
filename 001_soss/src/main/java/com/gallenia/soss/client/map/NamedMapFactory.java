package com.gallenia.soss.client.map;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.map.impl.NamedMapImpl;

/**
 * For class NamedMap <K,V>, this class provides a method to retrieve an instance of the
 * NamedMap type.
 *
 */
public class NamedMapFactory {

    /**
     * Return a reference to the named map of the name specified.
     *
     * @param mapName Map name.
     * @return Initialized instance of the specified map name.
     */
    public static <K, V> NamedMap<K, V> getMap(String mapName) {
        // Each call constructs a new NamedMapImpl; this factory does not cache or share instances.
        return new NamedMapImpl<K, V>(mapName);
    }

    /**
     * Return a reference to the named map of the name specified.
     *
     * @param mapName         Map name.
     * @param keySerializer   A class that implements the CustomSerializer interface for K.
     * @param valueSerializer A class that implements the CustomSerializer interface for V.
     * @return Initialized instance of the specified map name.
     */
    public static <K, V> NamedMap<K, V> getMap(String mapName, CustomSerializer<K> keySerializer, CustomSerializer<V> valueSerializer) {
        // The serializers go to the implementation for converting K and V.
        return new NamedMapImpl<K, V>(mapName, keySerializer, valueSerializer);
    }
}
