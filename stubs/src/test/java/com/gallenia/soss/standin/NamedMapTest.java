// Stand-in for the store server: test of named maps (NamedMap, BulkLoader, ConcurrentMapReader) through the client library.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapFactory;
import com.gallenia.soss.client.map.impl.ChunkBufferPoolFactory;
import com.gallenia.soss.client.map.impl.ConcurrentMapReader;
import com.gallenia.soss.client.map.impl.NamedMapImpl;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NamedMapTest extends StandIn {

    /**
     * A size above zero makes the map send fixed-length values (entry headers without value length).
     */
    public static class IntSerializer extends CustomSerializer<Integer> {
        @Override
        public void serialize(OutputStream stream, Integer i) throws IOException {
            new DataOutputStream(stream).writeInt(i);
        }

        @Override
        public Integer deserialize(InputStream stream) throws IOException {
            return new DataInputStream(stream).readInt();
        }

        @Override
        public int getSize() {
            return 4;
        }
    }

    @Test
    public void singleKeyOperations() {
        NamedMap<String, String> map = NamedMapFactory.getMap("ops");
        assertNull(map.put("a", "1"));
        assertEquals("1", map.get("a"));
        assertTrue(map.containsKey("a"));
        assertFalse(map.insert("a", "2"));
        assertTrue(map.update("a", "2"));
        assertEquals("2", map.putIfAbsent("a", "3"));
        assertNull(map.putIfAbsent("b", "3"));
        assertFalse(map.replace("a", "1", "4"));
        assertTrue(map.replace("a", "2", "4"));
        assertEquals("4", map.replace("a", "5"));
        assertFalse(map.remove("a", "4"));
        assertTrue(map.remove("a", "5"));
        assertFalse(map.update("a", "6"));
        assertFalse(map.containsKey("a"));
        assertEquals("3", map.get("b"));
    }

    @Test
    public void bulkLoadThenSizeKeySetAndClear() throws IOException {
        NamedMap<Integer, String> map = NamedMapFactory.getMap("bulk");
        BulkLoader<Integer, String> loader = map.getBulkLoader();
        Set<Integer> keys = new HashSet<Integer>();
        for (int i = 0; i < 5000; i++) {
            loader.put(i, "v" + i);
            keys.add(i);
        }
        loader.close();
        assertEquals(5000, map.size());
        // stale gets: a value read goes into the client cache
        map.setCoherencyIntervalMilliseconds(60000);
        assertEquals("v4321", map.get(4321));
        assertEquals(keys, map.keySet());
        map.clear();
        assertEquals(0, map.size());
        assertNull(map.get(4321));
    }

    @Test
    public void fixedLengthValuesReadBack() throws IOException {
        NamedMapImpl<Integer, Integer> map = (NamedMapImpl<Integer, Integer>) NamedMapFactory.getMap("fixed", new IntSerializer(), new IntSerializer());
        for (int i = 0; i < 100; i++) {
            map.put(i, i * 2);
        }
        map.remove(7);
        assertEquals(Integer.valueOf(10), map.get(5));
        int[] partitions = new int[1024];
        for (int i = 0; i < partitions.length; i++) {
            partitions[i] = i;
        }
        ConcurrentMapReader<Integer, Integer> reader = new ConcurrentMapReader<Integer, Integer>(ChunkBufferPoolFactory.createOrGetBufferPool("fixed", 100, 64 * 1024, false),
                map.getMapId(), new IntSerializer(), new IntSerializer(), SerializationMode.DEFAULT);
        reader.initialize(partitions);
        Map<Integer, Integer> read = new HashMap<Integer, Integer>();
        while (reader.readNext()) {
            read.put(reader.getKey(), reader.getValue());
        }
        assertEquals(99, read.size());
        assertNull(read.get(7));
        assertEquals(Integer.valueOf(198), read.get(99));
    }
}
