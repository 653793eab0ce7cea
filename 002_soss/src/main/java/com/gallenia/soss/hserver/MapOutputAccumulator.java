package com.gallenia.soss.hserver;

import java.io.IOException;

/**
 * Sink for map output: every pair the mapper emits goes to combine, and a combiner hands its
 * combined values back through saveCombineResult. close writes out what is still held.
 */
public abstract class MapOutputAccumulator<K, V> {
    public abstract void combine(K key, V value) throws IOException, InterruptedException;

    public abstract void saveCombineResult(K key, V value) throws IOException, InterruptedException;

    public abstract void close() throws IOException, InterruptedException;
}
