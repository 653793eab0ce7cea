package com.gallenia.soss.hserver;

import com.gallenia.soss.hserver.hadoop.PartitionerWrapper;
import com.gallenia.soss.hserver.interop.DataGridWriterParameters;
import com.gallenia.soss.hserver.interop.PartitionWriters;

import java.io.IOException;

/**
 * Writes each pair at once to the grid writer of the reduce partition the partitioner picks for
 * it. close sends the writers' last chunks and waits for all their writes.
 */
public class PassthruMapOutputAccumulator<K, V> extends MapOutputAccumulator<K, V> {
    private final DataGridWriterParameters<K, V> params;
    private final PartitionWriters<K, V> writers;
    private final PartitionerWrapper partitioner;

    public PassthruMapOutputAccumulator(DataGridWriterParameters<K, V> params) throws NoSuchMethodException {
        this.params = params;
        this.writers = new PartitionWriters<K, V>(params.getMapperContext());
        this.partitioner = ((RunHadoopMapContext<K, V>) params.getMapperContext()).getPartitioner();
    }

    @Override
    public void combine(K key, V value) throws IOException {
        // The writer of a partition is made on first use, with the partition's region set then.
        params.setHadoopPartition(partitioner.getPartition(key, value));
        writers.getGridWriter(params).put(key, value);
    }

    @Override
    public void saveCombineResult(K key, V value) throws IOException {
        combine(key, value);
    }

    @Override
    public void close() throws IOException {
        writers.close();
    }
}
