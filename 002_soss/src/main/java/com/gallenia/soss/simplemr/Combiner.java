package com.gallenia.soss.simplemr;

/**
 * Defines a combiner, which is an optional component of a map/reduce job.
 * <p>
 * Combiner's combine(..) function is invoked once for every key emitted by a Mapper in a single split.
 * This will cut down on the amount of data that needs to be stored for the Reduce step.
 * </p>
 * <p>
 * Note that Combiners for the simple MapReduce application should be written with the understanding that they can be
 * invoked more than once. This situation occurs when two mappers mapping different splits emit identical intermediate keys.
 * In this case, first Combiner will be invoked to compress intermediate values within each split and then another round of
 * combining will happen on all intermediate values when they are moved to the Reducer's execution engine.
 * </p>
 */
public interface Combiner<MK, MV> {
    /**
     * Combines the values into a single value.
     * @param key Key to combine.
     * @param values Values associated with the key.
     * @return Combined value.
     */
    MV combine(MK key, Iterable<MV> values);
}
