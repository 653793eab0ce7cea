package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.util.SerializationMode;
import com.gallenia.soss.standin.StandIn;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * These methods use a named map for object storage and chunks for fast read,
 * but all of the value comparisons make sure that the data read through the client matches
 * the data read through NamedMapServerTransport object.
 */
public class Test_NamedMapServerTransport extends StandIn {
    /**
     * Shared by every test that uses the key and value fields below. Unlike the reader tests, it
     * keeps the default getPartition and uses 42 rather than 777 as its first argument.
     */
    private static NamedMapServerTransport transport = new NamedMapServerTransport<String, String>(42, new DefaultSerializer(), new DefaultSerializer());

    String key = "KEYaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    String value1 = "VALUE 1bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
    String value2 = "VALUE 2cccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccc";
    String value3 = "VALUE 3dddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddd ";
    CustomSerializer customSerializer = new DefaultSerializer();

    @BeforeClass
    public static void init() {
        // Runs once before all tests, not before each one, so each test that uses the shared
        // transport deletes or clears its key before returning.
        transport.clear();
    }

    /**
     * A null value asserts that the key is absent; otherwise the stored object must exist and
     * equal the value.
     */
    public void assertMapHasValue(String value) {
        if (value == null) {
            Assert.assertNull(transport.get(key));
        } else {
            NamedMapServerTransport.ObjectWithVersionAndTimeStamp obj = transport.get(key);
            Assert.assertNotNull(obj);
            Assert.assertEquals(value, transport.get(key).getObject());
        }
    }

    @Test
    public void simple() {
        Assert.assertNotNull(transport.put(key, value1));
        assertMapHasValue(value1);
        Assert.assertEquals(1, transport.size());
        transport.delete(key);
    }

    @Test
    public void testPutReadDelete() {
        Assert.assertNotNull(transport.put(key, value1));
        assertMapHasValue(value1);
        transport.delete(key);
        assertMapHasValue(null);
    }

    @Test
    public void testInsertUpdateDelete() {
        assertMapHasValue(null);
        // Update on a missing key returns null and creates nothing. Insert on an existing key
        // (below) returns null and keeps the current value.
        Assert.assertNull(transport.update(key, value1));
        assertMapHasValue(null);
        Assert.assertNotNull(transport.insert(key, value1));
        assertMapHasValue(value1);
        Assert.assertNotNull(transport.update(key, value2));
        assertMapHasValue(value2);
        Assert.assertNull(transport.insert(key, value1));
        assertMapHasValue(value2);
        transport.delete(key);
        assertMapHasValue(null);
    }

    @Test
    public void testPutWithVersionDeleteWithVersion() {
        NamedMapServerTransport.ObjectWithVersionAndTimeStamp obj;
        Assert.assertNotNull(obj = transport.insert(key, value1));
        assertMapHasValue(value1);
        // A version that does not match the stored one is rejected with null and leaves the value
        // unchanged. Versioned delete reports a mismatch with false.
        Assert.assertNull(transport.putWithVersion(key, value2, 42));
        assertMapHasValue(value1);

        Assert.assertNotNull(obj = transport.putWithVersion(key, value2, obj.getVersion()));
        assertMapHasValue(value2);
        Assert.assertFalse(transport.delete(key, 42));
        assertMapHasValue(value2);
        Assert.assertTrue(transport.delete(key, obj.getVersion()));
        assertMapHasValue(null);
    }

    @Test
    public void versionedAndUnversionedPuts() {
        NamedMapServerTransport.ObjectWithVersionAndTimeStamp obj;
        Assert.assertNotNull(obj = transport.insert(key, value1));
        assertMapHasValue(value1);

        int oldVersion = obj.getVersion();

        // An unversioned put also advances the version, so the version captured from the insert is
        // stale afterwards.
        Assert.assertNotNull(obj = transport.put(key, value2));
        assertMapHasValue(value2);
        Assert.assertNull(transport.putWithVersion(key, value3, oldVersion));
        assertMapHasValue(value2);
        Assert.assertNotNull(obj = transport.putWithVersion(key, value3, obj.getVersion()));
        assertMapHasValue(value3);
        Assert.assertTrue(transport.delete(key, obj.getVersion()));
        assertMapHasValue(null);
    }

    @Test
    public void versionedPutsAndUpdates() {
        NamedMapServerTransport.ObjectWithVersionAndTimeStamp obj;
        Assert.assertNotNull(obj = transport.insert(key, value1));
        assertMapHasValue(value1);

        int oldVersion = obj.getVersion();
        // Update advances the version the same way put does.
        Assert.assertNotNull(obj = transport.update(key, value2));
        assertMapHasValue(value2);
        Assert.assertNull(transport.putWithVersion(key, value3, oldVersion));
        assertMapHasValue(value2);
        Assert.assertNotNull(obj = transport.putWithVersion(key, value3, obj.getVersion()));
        assertMapHasValue(value3);
        Assert.assertTrue(transport.delete(key, obj.getVersion()));
        assertMapHasValue(null);
    }

    @Test
    public void clear() {
        Assert.assertNotNull(transport.put(key, value1));
        assertMapHasValue(value1);
        transport.clear();
        assertMapHasValue(null);
    }

    @Test
    public void hugeValues() {
        StringBuilder builder = new StringBuilder();
        // Concatenating 0..999999 gives 5,888,890 characters (10 + 180 + 2,700 + 36,000 + 450,000
        // + 5,400,000). That is several times the 1024 * 1024 buffer size passed to the reader
        // pools elsewhere.
        for (int i = 0; i < 1000000; ++i) {
            builder.append(i);
        }
        String value1 = builder.toString() + "value1";
        String value2 = builder.toString() + "value2";
        for (int i = 0; i < 100; ++i) {
            Assert.assertNotNull(transport.put(key, value1));
            assertMapHasValue(value1);
            Assert.assertNotNull(transport.put(key, value2));
            assertMapHasValue(value2);
        }

        NamedMapServerTransport.ObjectWithVersionAndTimeStamp obj;
        Assert.assertNotNull(obj = transport.update(key, "small"));
        assertMapHasValue("small");
        Assert.assertTrue(transport.delete(key, obj.getVersion()));
        assertMapHasValue(null);
    }


    @Test
    public void readerTestIndividual() throws Exception {
        Map<Integer, String> initialMap = new HashMap<>();
        Map<Integer, String> retrievedMap = new HashMap<>();

        for (int i = 0; i < 1000; ++i) {
            initialMap.put(i, "VALUE" + i);
        }

        // Forcing every key to partition 42 matches the partition given to the OutputChunk
        // constructor and to reader.initialize, so the reader sees the individually stored
        // entries.
        NamedMapServerTransport transport = new NamedMapServerTransport<Integer, String>(777, new DefaultSerializer(), new DefaultSerializer()) {
            @Override
            int getPartition(byte[] key) {
                return 42;
            }
        };

        // Keys are the contiguous ints 0..size-1, so the checks below can walk them by index.
        for (int i = 0; i < initialMap.size(); ++i) {
            transport.put(i, initialMap.get(i));
        }

        int chunkSize = 128000;

        ConcurrentMapReader<Integer, String> reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test1", 100, 1024 * 1024, true),
                777, customSerializer, customSerializer, SerializationMode.DEFAULT);
        reader.initialize(42);
        while (reader.readNext()) {
            retrievedMap.put(reader.getKey(), reader.getValue());
        }

        System.out.println("KEYS read in" + retrievedMap.size());
        for (int i = 0; i < initialMap.size(); ++i) {
            Assert.assertEquals(initialMap.get(i), retrievedMap.get(i));
        }

        System.out.println("Test done.");

    }

    @Test
    public void readerTestChunked() throws Exception {
        Map<Integer, String> initialMap = new HashMap<>();
        Map<Integer, String> retrievedMap = new HashMap<>();

        for (int i = 0; i < 1000000; ++i) {
            initialMap.put(i, "VALUE" + i);
        }

        //generating the chunk containing the map above...
        int chunkSize = 128000;

        // 777 and 42 are the same values given to the transports and to reader.initialize, so
        // chunks and individual puts meet in one place.
        BulkLoaderImpl.OutputChunk outputChunk = new BulkLoaderImpl.OutputChunk(777, 42, customSerializer, customSerializer, false, 0, true);
        outputChunk.reset(new ChunkBuffer(ByteBuffer.allocate(chunkSize)));
        for (int i = 0; i < initialMap.size(); ++i) {
            // putKeyValue returns false when the chunk is full. The chunk is then written out and
            // reset with the returned buffer, and the retry into the empty chunk must succeed.
            if (!outputChunk.putKeyValue(i, null, initialMap.get(i))) {
                ChunkBuffer buffer = outputChunk.writeChunkOut();
                outputChunk.reset(buffer);
                Assert.assertTrue(outputChunk.putKeyValue(i, null, initialMap.get(i)));
                System.out.println("Writing chunk out");
            }
        }
        //writing out the final chunk
        outputChunk.writeChunkOut();


        // Each reader takes a pool under its own name, so no two readers share one pool.
        ConcurrentMapReader<Integer, String> reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test2", 100, 1024 * 1024, true),
                777, customSerializer, customSerializer, SerializationMode.DEFAULT);
        reader.initialize(42);
        while (reader.readNext()) {
            retrievedMap.put(reader.getKey(), reader.getValue());
        }

        System.out.println("KEYS read in" + retrievedMap.size());
        for (int i = 0; i < initialMap.size(); ++i) {
            Assert.assertEquals(initialMap.get(i), retrievedMap.get(i));
        }

        reader.close();

        System.out.println("Test done.");
    }

    @Test
    public void readerTestMixed() throws Exception {
        Map<Integer, String> initialMap = new HashMap<>();
        Map<Integer, String> retrievedMap = new HashMap<>();

        for (int i = 0; i < 100000; ++i) {
            initialMap.put(i, "VALUE" + i);
        }

        //generating the chunk containing the map above...
        int chunkSize = 128000;

        NamedMapServerTransport transport = new NamedMapServerTransport<Integer, String>(777, new DefaultSerializer(), new DefaultSerializer()) {
            @Override
            int getPartition(byte[] key) {
                return 42;
            }
        };


        BulkLoaderImpl.OutputChunk outputChunk = new BulkLoaderImpl.OutputChunk(777, 42, customSerializer, customSerializer, false, 0, true);
        outputChunk.reset(new ChunkBuffer(ByteBuffer.allocate(chunkSize)));
        for (int i = 0; i < initialMap.size(); ++i) {
            // Every tenth key (0, 10, 20, ...) is stored individually. That is 10,000 of the
            // 100,000 keys; the other 90,000 go through chunks.
            if (i % 10 == 0) {
                transport.put(i, initialMap.get(i));
            } else {
                if (!outputChunk.putKeyValue(i, null, initialMap.get(i))) {
                    ChunkBuffer buffer = outputChunk.writeChunkOut();
                    outputChunk.reset(buffer);
                    Assert.assertTrue(outputChunk.putKeyValue(i, null, initialMap.get(i)));
                    System.out.println("Writing chunk out");
                }
            }
        }
        //writing out the final chunk
        outputChunk.writeChunkOut();


        // This pool is created with 1 where the other readers pass 100.
        ConcurrentMapReader<Integer, String> reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test3", 1, 1024 * 1024, true),
                777, customSerializer, customSerializer, SerializationMode.DEFAULT);
        long time = System.currentTimeMillis();
        reader.initialize(42);
        while (reader.readNext()) {
            retrievedMap.put(reader.getKey(), reader.getValue());
        }

        // Prints elapsed milliseconds, not a key count.
        System.out.println("KEYS read in" + (System.currentTimeMillis() - time));
        for (int i = 0; i < initialMap.size(); ++i) {
            Assert.assertEquals(initialMap.get(i), retrievedMap.get(i));
        }

        reader.close();

        System.out.println("Test done.");
    }

    int NUM_KEYS = 500;

    @Test
    public void individualAndChunksUpdateMixed() throws Exception {
        Map<Integer, String> initialMap = new HashMap<>();
        Map<Integer, String> retrievedMap = new HashMap<>();

        int chunkSize = 128000;

        NamedMapServerTransport transport = new NamedMapServerTransport<Integer, String>(777, new DefaultSerializer(), new DefaultSerializer()) {
            @Override
            int getPartition(byte[] key) {
                return 42;
            }
        };
        transport.clear();

        BulkLoaderImpl.OutputChunk outputChunk = new BulkLoaderImpl.OutputChunk(777, 42, customSerializer, customSerializer, false, 0, true);
        outputChunk.reset(new ChunkBuffer(ByteBuffer.allocate(128000)));


        // Phase one: keys 0..249 are stored individually and keys 250..499 through chunks, with
        // NUM_KEYS = 500.
        for (int i = 0; i < (NUM_KEYS / 2); ++i) {
            initialMap.put(i, "VALUE" + i);
            transport.put(i, "VALUE" + i);
        }


        for (int i = NUM_KEYS / 2; i < NUM_KEYS; ++i) {
            initialMap.put(i, "VALUE" + i);
            if (!outputChunk.putKeyValue(i, null, initialMap.get(i))) {
                ChunkBuffer buffer = outputChunk.writeChunkOut();
                outputChunk.reset(buffer);
                Assert.assertTrue(outputChunk.putKeyValue(i, null, "VALUE" + i));
                System.out.println("Writing chunk out");
            }
        }
        //writing out the final chunk
        outputChunk.writeChunkOut();

        ConcurrentMapReader<Integer, String> reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test4", 100, 1024 * 1024, true),
                777, customSerializer, customSerializer, SerializationMode.DEFAULT);
        reader.initialize(42);
        while (reader.readNext()) {
            retrievedMap.put(reader.getKey(), reader.getValue());
        }

        System.out.println("KEYS read in" + retrievedMap.size());
        for (int i = 0; i < initialMap.size(); ++i) {
            Assert.assertEquals(initialMap.get(i), retrievedMap.get(i));
        }

        System.out.println("INSERT DONE");

        Thread.sleep(30000);

        // Phase two swaps the paths: keys written by chunk are now overwritten individually, and
        // individually written keys are overwritten by chunk.
        for (int i = (NUM_KEYS / 2); i < NUM_KEYS; ++i) {
            initialMap.put(i, "UVALUE" + i);
            transport.put(i, "UVALUE" + i);
        }


        outputChunk.reset(new ChunkBuffer(ByteBuffer.allocate(128000)));

        for (int i = 0; i < (NUM_KEYS / 2); ++i) {
            initialMap.put(i, "UVALUE" + i);
            if (!outputChunk.putKeyValue(i, null, "UVALUE" + i)) {
                ChunkBuffer buffer = outputChunk.writeChunkOut();
                outputChunk.reset(buffer);
                Assert.assertTrue(outputChunk.putKeyValue(i, null, "UVALUE" + i));
                System.out.println("Writing chunk out");
            }
        }
        //writing out the final chunk
        outputChunk.writeChunkOut();
        reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test5", 100, 1024 * 1024, true),
                777, customSerializer, customSerializer, SerializationMode.DEFAULT);
        reader.initialize(42);
        while (reader.readNext()) {
            retrievedMap.put(reader.getKey(), reader.getValue());
        }

        System.out.println("KEYS read in" + retrievedMap.size());
        for (int i = 0; i < initialMap.size(); ++i) {
            Assert.assertEquals(initialMap.get(i), retrievedMap.get(i));
        }


        outputChunk.reset(new ChunkBuffer(ByteBuffer.allocate(128000)));

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 1000000; ++i) {
            builder.append(i);
        }

        String hugeValue = builder.toString() + "value1";
        //adding updates that are large items
        for (int i = 0; i < initialMap.size(); ++i) {
            if (i % 2 == 0) {
                initialMap.put(i, null); //this will have different values in the map vs updated value
                transport.update(i, hugeValue);
            } else {
                initialMap.put(i, "UUVALUE" + i);
                if (!outputChunk.putKeyValue(i, null, initialMap.get(i))) {
                    ChunkBuffer buffer = outputChunk.writeChunkOut();
                    outputChunk.reset(buffer);
                    Assert.assertTrue(outputChunk.putKeyValue(i, null, initialMap.get(i)));
                }
            }
        }

        //writing out the final chunk
        outputChunk.writeChunkOut();


        reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test6", 100, 1024 * 1024, true),
                777, customSerializer, customSerializer, SerializationMode.DEFAULT);
        reader.initialize(42);
        while (reader.readNext()) {
            // A null in initialMap marks a key that must hold the huge value.
            if (initialMap.get(reader.getKey()) == null) {
                Assert.assertEquals(hugeValue, reader.getValue());
            } else {
                Assert.assertEquals(initialMap.get(reader.getKey()), reader.getValue());
            }
        }

        System.out.println("KEYS read in" + retrievedMap.size());
        for (int i = 0; i < NUM_KEYS; ++i) {
            if (initialMap.get(i) == null) {
                Assert.assertEquals(hugeValue, transport.get(i).getObject());
            } else {
                Assert.assertEquals(initialMap.get(i), transport.get(i).getObject());
            }
        }
    }


    @Test
    public void testMixedUpdates() throws Exception {
        for (int k = 0; k < 1000; ++k) {
            // This clears the static transport. The local transport declared below shadows it and
            // is cleared separately.
            transport.clear();

            StringBuilder builder = new StringBuilder();


            // The prefix length varies per iteration between 0 and 63,890 characters (0..14999
            // concatenated). Keys and values are each that prefix plus a six-character suffix, and
            // each bigKeyN has the same text as valueN.
            int num = new Random().nextInt(15000);
            System.out.println("LENGTH=" + num);
            for (int i = 0; i < num; ++i) {
                builder.append(i);
            }

            int chunkSize = 512000;
            String value1 = builder.toString() + "value1";
            String bigKey1 = builder.toString() + "value1";
            String value2 = builder.toString() + "value2";
            String bigKey2 = builder.toString() + "value2";
            String value3 = builder.toString() + "value3";
            String bigKey3 = builder.toString() + "value3";
            NamedMapServerTransport transport = new NamedMapServerTransport<String, String>(777, customSerializer, customSerializer) {
                @Override
                int getPartition(byte[] key) {
                    return 42;
                }
            };
            transport.clear();
            BulkLoaderImpl.OutputChunk outputChunk = new BulkLoaderImpl.OutputChunk(777, 42, customSerializer, customSerializer, false, 0, true);
            outputChunk.reset(new ChunkBuffer(ByteBuffer.allocate(chunkSize)));
            // Both entries must fit in one 512000-byte chunk; the assert fails otherwise.
            Assert.assertTrue(outputChunk.putKeyValue(bigKey1, null, value1));
            Assert.assertTrue(outputChunk.putKeyValue(bigKey2, null, value1));
            outputChunk.writeChunkOut();
            // Two keys arrive by chunk and one by individual insert. The reader and transport.get
            // must each see all three.
            transport.insert(bigKey3, value1);
            ConcurrentMapReader<String, String> reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test7", 100, 1024 * 1024, true),
                    777, customSerializer, customSerializer, SerializationMode.DEFAULT);
            reader.initialize(42);
            HashMap<String, String> wasRead = new HashMap<>();
            while (reader.readNext()) {
                wasRead.put(reader.getKey(), reader.getValue());
            }
            Assert.assertEquals(wasRead.size(), 3);
            Assert.assertEquals(wasRead.get(bigKey1), value1);
            Assert.assertEquals(wasRead.get(bigKey2), value1);
            Assert.assertEquals(wasRead.get(bigKey3), value1);

            Assert.assertEquals(transport.get(bigKey1).getObject(), value1);
            Assert.assertEquals(transport.get(bigKey2).getObject(), value1);
            Assert.assertEquals(transport.get(bigKey3).getObject(), value1);

            outputChunk = new BulkLoaderImpl.OutputChunk(777, 42, customSerializer, customSerializer, false, 0, true);
            outputChunk.reset(new ChunkBuffer(ByteBuffer.allocate(chunkSize)));
            // bigKey3, first written individually, is now overwritten by chunk. bigKey1, first
            // written by chunk, is overwritten by an individual update below, so each path must
            // replace entries written by the other.
            Assert.assertTrue(outputChunk.putKeyValue(bigKey3, null, value2));
            Assert.assertTrue(outputChunk.putKeyValue(bigKey2, null, value2));
            outputChunk.writeChunkOut();

            transport.update(bigKey1, value2);
            reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test8", 100, 1024 * 1024, true),
                    777, customSerializer, customSerializer, SerializationMode.DEFAULT);
            reader.initialize(42);
            wasRead = new HashMap<>();
            while (reader.readNext()) {
                wasRead.put(reader.getKey(), reader.getValue());
            }
            Assert.assertEquals(wasRead.size(), 3);
            Assert.assertEquals(wasRead.get(bigKey1), value2);
            Assert.assertEquals(wasRead.get(bigKey2), value2);
            Assert.assertEquals(wasRead.get(bigKey3), value2);

            Assert.assertEquals(transport.get(bigKey1).getObject(), value2);
            Assert.assertEquals(transport.get(bigKey2).getObject(), value2);
            Assert.assertEquals(transport.get(bigKey3).getObject(), value2);

            // Versions read through the transport must be accepted whether the entry was last
            // written by chunk or by update.
            Assert.assertNotNull(transport.putWithVersion(bigKey1, value3, transport.get(bigKey1).getVersion()));
            Assert.assertNotNull(transport.putWithVersion(bigKey2, value3, transport.get(bigKey2).getVersion()));
            Assert.assertNotNull(transport.putWithVersion(bigKey3, value3, transport.get(bigKey3).getVersion()));

            reader = new ConcurrentMapReader<>(ChunkBufferPoolFactory.createOrGetBufferPool("test9", 100, 1024 * 1024, true),
                    777, customSerializer, customSerializer, SerializationMode.DEFAULT);
            reader.initialize(42);
            wasRead = new HashMap<>();
            while (reader.readNext()) {
                wasRead.put(reader.getKey(), reader.getValue());
            }
            Assert.assertEquals(wasRead.size(), 3);
            Assert.assertEquals(wasRead.get(bigKey1), value3);
            Assert.assertEquals(wasRead.get(bigKey2), value3);
            Assert.assertEquals(wasRead.get(bigKey3), value3);

            Assert.assertEquals(transport.get(bigKey1).getObject(), value3);
            Assert.assertEquals(transport.get(bigKey2).getObject(), value3);
            Assert.assertEquals(transport.get(bigKey3).getObject(), value3);
        }
    }

}
