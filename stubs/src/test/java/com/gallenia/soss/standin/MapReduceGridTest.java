// Stand-in for the store server: tests of simple MapReduce (002) jobs run in an invocation grid through the client library.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapFactory;
import com.gallenia.soss.simplemr.Combiner;
import com.gallenia.soss.simplemr.Context;
import com.gallenia.soss.simplemr.MapReduce;
import com.gallenia.soss.simplemr.Mapper;
import com.gallenia.soss.simplemr.Reducer;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Word counts over 300 lines: "apple banana", every third line with " cherry". run(TimeSpan)
 * loads its own grid of one worker; the shared grid has a worker per core, over which both steps
 * slice this host's splits and reduce partitions.
 */
public class MapReduceGridTest extends StandIn {
    private static InvocationGrid grid;
    private static NamedMap<Integer, String> lines;

    /**
     * Emits each word with 1; a parameter object, if given, is the shortest length counted.
     */
    public static class Words implements Mapper<Integer, String, String, Integer> {
        public Class<String> getEmittedKeyClass() { return String.class; }
        public Class<Integer> getEmittedValueClass() { return Integer.class; }
        public void setup(Context<String, Integer> context) { }
        public void cleanup(Context<String, Integer> context) { }

        public void map(Integer line, String text, Context<String, Integer> context) {
            Integer min = (Integer) context.getParameterObject();
            for (String word : text.split(" ")) {
                if (min == null || word.length() >= min) {
                    context.emit(word, 1);
                }
            }
        }
    }

    public static class Sum implements Combiner<String, Integer>, Reducer<String, Integer, String, Integer> {
        public Integer combine(String word, Iterable<Integer> counts) {
            int sum = 0;
            for (Integer c : counts) sum += c;
            return sum;
        }

        public void reduce(String word, Iterable<Integer> counts, Context<String, Integer> context) {
            context.emit(word, combine(word, counts));
        }

        public void setup(Context<String, Integer> context) { }
        public void cleanup(Context<String, Integer> context) { }
    }

    @BeforeClass
    public static void loadGrid() throws Exception {
        grid = new InvocationGridBuilder("mr-test").setOneWorkerPerCore(true).setLibraryPath("simple_map_reduce").load();
        lines = NamedMapFactory.getMap("mr-lines");
        for (int i = 0; i < 300; i++) {
            lines.put(i, "apple banana" + (i % 3 == 0 ? " cherry" : ""));
        }
    }

    @Test
    public void wordCount() throws Exception {
        NamedMap<String, Integer> counts = NamedMapFactory.getMap("mr-counts");
        new MapReduce<Integer, String, String, Integer, String, Integer>(lines, counts, Words.class, Sum.class)
                .run(TimeSpan.fromSeconds(60));
        assertEquals(counts(300, 300, 100), toMap(counts));
    }

    @Test
    public void wordCountWithCombiner() throws Exception {
        NamedMap<String, Integer> counts = NamedMapFactory.getMap("mr-combined");
        new MapReduce<Integer, String, String, Integer, String, Integer>(lines, counts, Words.class, Sum.class)
                .withCombiner(Sum.class).run(grid, TimeSpan.fromSeconds(60));
        assertEquals(counts(300, 300, 100), toMap(counts));
    }

    @Test
    public void wordCountWithParameterObject() throws Exception {
        NamedMap<String, Integer> counts = NamedMapFactory.getMap("mr-long-words");
        new MapReduce<Integer, String, String, Integer, String, Integer>(lines, counts, Words.class, Sum.class)
                .withParameterObject(6).run(grid, TimeSpan.fromSeconds(60));
        Map<String, Integer> expected = counts(0, 300, 100);
        expected.remove("apple");
        assertEquals(expected, toMap(counts));
    }

    private static Map<String, Integer> counts(int apple, int banana, int cherry) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        m.put("apple", apple);
        m.put("banana", banana);
        m.put("cherry", cherry);
        return m;
    }

    private static Map<String, Integer> toMap(NamedMap<String, Integer> map) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        for (String key : map.keySet()) {
            m.put(key, map.get(key));
        }
        return m;
    }
}
