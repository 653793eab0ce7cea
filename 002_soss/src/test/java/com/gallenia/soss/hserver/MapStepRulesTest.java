/*
 * Tests map-step rules of the hServer. Merged mapper results add their split counts, invocation
 * parameters become retrievable by app id once they are deserialized, and per-slot single-key
 * accumulators combine values with the job's combiner and merge into one aggregate. WordMapper and
 * Sum give a configuration with a mapper and a summing combiner. The parameters helper wraps that
 * configuration, and the accumulator test runs a RunHadoopMapContext over a MapTask built from it.
 */
package com.gallenia.soss.hserver;

import com.gallenia.soss.client.util.SerializationMode;
import com.gallenia.soss.simplemr.Combiner;
import com.gallenia.soss.simplemr.Context;
import com.gallenia.soss.simplemr.Mapper;
import com.gallenia.soss.simplemr.impl.MapReduceConfiguration;
import com.gallenia.soss.simplemr.impl.MapTask;
import com.gallenia.soss.simplemr.impl.NamedMapSplit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MapStepRulesTest {

    /**
     * Maps nothing; only its declared emitted key and value classes matter to the configuration.
     */
    public static class WordMapper implements Mapper<String, String, String, Integer> {
        public Class<String> getEmittedKeyClass() { return String.class; }
        public Class<Integer> getEmittedValueClass() { return Integer.class; }
        public void map(String ik, String iv, Context<String, Integer> context) { }
        public void setup(Context<String, Integer> context) { }
        public void cleanup(Context<String, Integer> context) { }
    }

    /**
     * Adds all values of a key. For 100 ones and 50 twos the result is 200.
     */
    public static class Sum implements Combiner<String, Integer> {
        public Integer combine(String key, Iterable<Integer> values) {
            int sum = 0;
            for (Integer v : values) sum += v;
            return sum;
        }
    }

    /**
     * Invocation parameters around a configuration with WordMapper and the Sum combiner. They
     * carry the given appId and an empty NamedMapSplit list, host map and int array.
     */
    private static SimpleInvocationParameters<NamedMapSplit> parameters(int appId) {
        MapReduceConfiguration conf = new MapReduceConfiguration();
        conf.setMapper(WordMapper.class);
        conf.setCombiner(Sum.class);
        return new SimpleInvocationParameters<NamedMapSplit>(null, appId, new int[0], null, 1, NamedMapSplit.class,
                new ArrayList<NamedMapSplit>(), new HashMap<InetAddress, List<Integer>>(), false, false, "NMmapred",
                conf, SerializationMode.DEFAULT);
    }

    @Test
    public void mergedResultsAddUpSplitCounts() throws IOException {
        // The fourth constructor arguments, 3 and 4, are the split counts, and merged they give 7.
        // The fifth arguments, 5 and 7, play no part in this assertion.
        MapperResult r = new MapperResult(1, null, null, 3, 5).mergeWithOther(new MapperResult(1, null, null, 4, 7));
        assertEquals(7, r.getNumberOfSplitsProcessed());
    }

    @Test
    public void reduceStepFindsParametersTheWorkerReceived() throws Exception {
        try {
            // Before any serialized parameters have been read back, app id 4711 is unknown and
            // retrieval throws IOException.
            SimpleInvocationParameters.retrieveFromCache(4711);
            fail("found parameters no worker received");
        } catch (IOException expected) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing then reading through Java serialization is what makes the parameters retrievable
        // below. The deserialized object itself is discarded.
        new ObjectOutputStream(bytes).writeObject(parameters(4711));
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(4711, SimpleInvocationParameters.retrieveFromCache(4711).getAppId());
    }

    @Test
    public void slotAccumulatorsCombineAndMergeIntoOneValue() throws IOException {
        // Both slot accumulators below share this one context, typed for String keys and Integer
        // values, with a MapTask from the combiner-bearing parameters.
        RunHadoopMapContext<String, Integer> context = new RunHadoopMapContext<String, Integer>(null, 1, 128, 16, 1024,
                String.class, Integer.class, false, 0, new MapTask(parameters(1)), null, null);
        SingleKeyMapOutputAccumulator<String, Integer> slot1 = new SingleKeyMapOutputAccumulator<String, Integer>(context);
        SingleKeyMapOutputAccumulator<String, Integer> slot2 = new SingleKeyMapOutputAccumulator<String, Integer>(context);
        // Slot 1 combines 100 ones and slot 2 fifty twos under the same key, giving 100 in each.
        for (int i = 0; i < 100; i++) slot1.combine("sum", 1);
        for (int i = 0; i < 50; i++) slot2.combine("sum", 2);
        // Merging slot2 into slot1 and then closing gives one value for "sum": 100 + 100 = 200.
        slot1.mergeInKeyValuesFromAnotherCombiner(slot2);
        slot1.close();
        assertEquals(Integer.valueOf(200), slot1.getAggregateValue());
    }
}
