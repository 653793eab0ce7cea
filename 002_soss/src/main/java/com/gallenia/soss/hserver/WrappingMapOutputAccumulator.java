package com.gallenia.soss.hserver;

import com.gallenia.soss.hserver.hadoop.ReducerWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds map output in memory grouped by key and wraps the job's combiner, which folds a key's
 * values into one. Subclasses decide where the combined pairs go.
 */
public class WrappingMapOutputAccumulator<K, V> extends MapOutputAccumulator<K, V> {
    /**
     * A key's values are combined as soon as this many are held for it, so memory per key stays
     * bounded. Combiners may be run again over combined values, so this is safe.
     */
    private static final int VALUES_TO_COMBINE = 64;
    protected final RunHadoopMapContext<K, V> context;
    protected final Map<K, List<V>> keyValues = new HashMap<K, List<V>>();
    private final ReducerWrapper combiner;

    public WrappingMapOutputAccumulator(RunHadoopMapContext<K, V> context) throws IOException {
        this.context = context;
        try {
            this.combiner = context.getMapperWrapper().getCombiner(this, context);
        } catch (ClassNotFoundException e) {
            throw new IOException("Cannot create the combiner", e);
        } catch (InterruptedException e) {
            throw new IOException("Cannot create the combiner", e);
        }
    }

    @Override
    public void combine(K key, V value) throws IOException {
        saveCombineResult(key, value);
        if (keyValues.get(key).size() >= VALUES_TO_COMBINE) {
            combineValues(key);
        }
    }

    @Override
    public void saveCombineResult(K key, V value) {
        List<V> values = keyValues.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            keyValues.put(key, values);
        }
        values.add(value);
    }

    /**
     * Moves the other accumulator's pairs into this one, combining them with the pairs held here,
     * then closes the other, which then holds nothing.
     */
    public void mergeInKeyValuesFromAnotherCombiner(WrappingMapOutputAccumulator<K, V> other) throws IOException {
        for (Map.Entry<K, List<V>> entry : other.keyValues.entrySet()) {
            for (V value : entry.getValue()) {
                combine(entry.getKey(), value);
            }
        }
        other.keyValues.clear();
        other.close();
    }

    /**
     * Leaves each key held with its values combined.
     */
    @Override
    public void close() throws IOException {
        for (K key : new ArrayList<K>(keyValues.keySet())) {
            if (keyValues.get(key).size() > 1) {
                combineValues(key);
            }
        }
    }

    /**
     * The combiner takes the key's values and hands the result back through saveCombineResult;
     * a null result leaves the key out.
     */
    private void combineValues(K key) throws IOException {
        combiner.reduce(key, keyValues.remove(key));
    }
}
