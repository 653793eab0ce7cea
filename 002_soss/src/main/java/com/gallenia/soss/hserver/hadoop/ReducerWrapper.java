package com.gallenia.soss.hserver.hadoop;

import java.io.IOException;

/**
 * A reduce step as the hServer runs it: either a whole reducer run over its partition, or a
 * combiner fed one key with its values at a time.
 */
public interface ReducerWrapper {
    void runReducer() throws IOException, InterruptedException;

    void reduce(Object key, Iterable values) throws IOException;
}
