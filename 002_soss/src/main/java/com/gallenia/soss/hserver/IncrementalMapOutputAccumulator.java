package com.gallenia.soss.hserver;

import com.gallenia.soss.hserver.interop.DataGridWriterParameters;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Combines map output in memory and writes the combined pairs to the grid. At most hash table
 * size distinct keys are held: a new key past that flushes everything held first.
 */
public class IncrementalMapOutputAccumulator<K, V> extends WrappingMapOutputAccumulator<K, V> {
    private final PassthruMapOutputAccumulator<K, V> output;
    private final int maxKeys;

    public IncrementalMapOutputAccumulator(DataGridWriterParameters<K, V> params) throws NoSuchMethodException, IOException {
        super((RunHadoopMapContext<K, V>) params.getMapperContext());
        this.output = new PassthruMapOutputAccumulator<K, V>(params);
        this.maxKeys = Math.max(1, params.getMapperContext().getHashTableSize());
    }

    @Override
    public void combine(K key, V value) throws IOException {
        if (keyValues.size() >= maxKeys && !keyValues.containsKey(key)) {
            flush();
        }
        super.combine(key, value);
    }

    @Override
    public void close() throws IOException {
        flush();
        output.close();
    }

    private void flush() throws IOException {
        super.close();
        for (Map.Entry<K, List<V>> entry : keyValues.entrySet()) {
            for (V value : entry.getValue()) {
                output.combine(entry.getKey(), value);
            }
        }
        keyValues.clear();
    }
}
