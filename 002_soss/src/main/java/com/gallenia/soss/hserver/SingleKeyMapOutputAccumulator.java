package com.gallenia.soss.hserver;

import java.io.IOException;
import java.util.List;

/**
 * Accumulator of the single-result optimisation: the combiner folds every map output value into
 * one aggregate value, kept under the first key emitted.
 */
public class SingleKeyMapOutputAccumulator<K, V> extends WrappingMapOutputAccumulator<K, V> {
    private K key;

    public SingleKeyMapOutputAccumulator(RunHadoopMapContext<K, V> context) throws IOException {
        super(context);
    }

    @Override
    public void combine(K key, V value) throws IOException {
        if (this.key == null) {
            this.key = key;
        }
        super.combine(this.key, value);
    }

    /**
     * The aggregate once closed, or null if nothing was emitted or the combiner gave null.
     */
    public V getAggregateValue() {
        List<V> values = keyValues.get(key);
        return values == null ? null : values.get(0);
    }

    /**
     * Folds two aggregate values of this job into one with its combiner, e.g. when the results of
     * two invocations merge.
     */
    V mergeAggregates(V first, V second) throws IOException {
        SingleKeyMapOutputAccumulator<K, V> merged = new SingleKeyMapOutputAccumulator<K, V>(context);
        merged.combine(key, first);
        merged.combine(key, second);
        merged.close();
        return merged.getAggregateValue();
    }
}
