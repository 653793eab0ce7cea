package com.gallenia.soss.simplemr;

/**
 * Defines an interface that Mapper, Reducer, and Combiner use to emit their results.
 */
public interface Context<K,V> {
    /**
     * Adds one key-value pair to the context.
     * @param key
     * @param value
     */
    void emit(K key, V value);

    /**
     * An arbitrary Java object passed to the SimpleMapReduce job.
     * @return Java object passed to the SimpleMapReduce job
     */
    Object getParameterObject();
}
