package com.gallenia.soss.hserver;

import java.io.IOException;
import java.io.Serializable;

/**
 * Result of the map step on one worker: how many splits it mapped and, with the single-result
 * optimisation, its aggregate value. Results of all workers merge into one.
 */
public class MapperResult<V> implements Serializable {
    private final int invocationId;
    private Object aggregate;
    private int splitsProcessed;

    /**
     * The value class and the time taken are accepted for the call's form and not kept.
     */
    public MapperResult(int invocationId, Object aggregate, Class valueClass, int splitsProcessed, long ms) {
        this.invocationId = invocationId;
        this.aggregate = aggregate;
        this.splitsProcessed = splitsProcessed;
    }

    public int getNumberOfSplitsProcessed() {
        return splitsProcessed;
    }

    /**
     * Adds the other result into this one. Two aggregate values are folded by the combiner that
     * the map step cached on this worker under the invocation id.
     */
    public MapperResult<V> mergeWithOther(MapperResult<V> other) throws IOException {
        if (aggregate == null) {
            aggregate = other.aggregate;
        } else if (other.aggregate != null) {
            SingleKeyMapOutputAccumulator accumulator = SimpleRunMapper.combinerCacheByInvocationId.get(invocationId);
            if (accumulator == null) {
                throw new IOException("No combiner to merge the aggregate values of invocation " + invocationId);
            }
            aggregate = accumulator.mergeAggregates(aggregate, other.aggregate);
        }
        splitsProcessed += other.splitsProcessed;
        return this;
    }
}
