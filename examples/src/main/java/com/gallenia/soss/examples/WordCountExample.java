package com.gallenia.soss.examples;

import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapFactory;
import com.gallenia.soss.simplemr.Combiner;
import com.gallenia.soss.simplemr.Context;
import com.gallenia.soss.simplemr.MapReduce;
import com.gallenia.soss.simplemr.Mapper;
import com.gallenia.soss.simplemr.Reducer;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Counts the words of a few lines held in a named map with a simple MapReduce job. The job loads
 * its own invocation grid, whose workers find the MapReduce classes in the store's
 * simple_map_reduce library. The shortest word length counted is the job's parameter object
 * (first argument, default 1).
 */
public class WordCountExample {

    public static void main(String[] args) throws IOException {
        NamedMap<Integer, String> lines = NamedMapFactory.getMap("wordcount-lines");
        NamedMap<String, Integer> counts = NamedMapFactory.getMap("wordcount-counts");
        lines.clear();
        counts.clear();
        String[] text = {"the quick brown fox", "jumps over the lazy dog", "the dog sleeps", "the fox runs"};
        for (int i = 0; i < text.length; i++) {
            lines.put(i, text[i]);
        }

        new MapReduce<Integer, String, String, Integer, String, Integer>(lines, counts, Words.class, Sum.class)
                .withCombiner(Sum.class)
                .withParameterObject(args.length > 0 ? Integer.parseInt(args[0]) : 1)
                .run(TimeSpan.fromMinutes(1));

        TreeMap<String, Integer> sorted = new TreeMap<String, Integer>();
        for (String word : counts.keySet()) {
            sorted.put(word, counts.get(word));
        }
        System.out.println("word counts: " + sorted);
    }

    /**
     * Emits each word of a line that is at least as long as the parameter object, with 1.
     */
    public static class Words implements Mapper<Integer, String, String, Integer> {
        public Class<String> getEmittedKeyClass() { return String.class; }
        public Class<Integer> getEmittedValueClass() { return Integer.class; }
        public void setup(Context<String, Integer> context) { }
        public void cleanup(Context<String, Integer> context) { }

        public void map(Integer line, String text, Context<String, Integer> context) {
            int min = (Integer) context.getParameterObject();
            for (String word : text.split(" ")) {
                if (word.length() >= min) {
                    context.emit(word, 1);
                }
            }
        }
    }

    /**
     * Adds up the counts of a word: as combiner in the map step, as reducer writing the output map.
     */
    public static class Sum implements Combiner<String, Integer>, Reducer<String, Integer, String, Integer> {
        public Integer combine(String word, Iterable<Integer> values) {
            int sum = 0;
            for (Integer v : values) {
                sum += v;
            }
            return sum;
        }

        public void reduce(String word, Iterable<Integer> values, Context<String, Integer> context) {
            context.emit(word, combine(word, values));
        }

        public void setup(Context<String, Integer> context) { }
        public void cleanup(Context<String, Integer> context) { }
    }
}
