package com.gallenia.soss.hserver;

import com.gallenia.soss.hserver.hadoop.MapperWrapper;
import com.gallenia.soss.hserver.hadoop.PartitionerWrapper;
import com.gallenia.soss.hserver.interop.RunMapContext;

import org.apache.hadoop.conf.Configuration;

/**
 * Map step context that also carries the job's mapper wrapper and partitioner, which the
 * accumulators use to combine and route map output.
 */
public class RunHadoopMapContext<K, V> extends RunMapContext<K, V> {
    private final MapperWrapper<?, ?, K, V> mapperWrapper;
    private final PartitionerWrapper partitioner;

    /**
     * The Hadoop configuration is null for simple map/reduce jobs; nothing here reads it.
     */
    public RunHadoopMapContext(int[] partitionMapping, int invocationId, int outputChunkSizeKb, int hashTableSize, int maxMemoryKb,
                               Class<K> keyClass, Class<V> valueClass, boolean valuesAreFixedLength, int fixedValueLength,
                               MapperWrapper<?, ?, K, V> mapperWrapper, PartitionerWrapper partitioner, Configuration configuration) {
        super(partitionMapping, invocationId, outputChunkSizeKb, hashTableSize, maxMemoryKb, keyClass, valueClass, valuesAreFixedLength, fixedValueLength);
        this.mapperWrapper = mapperWrapper;
        this.partitioner = partitioner;
    }

    public MapperWrapper<?, ?, K, V> getMapperWrapper() {
        return mapperWrapper;
    }

    public PartitionerWrapper getPartitioner() {
        return partitioner;
    }
}
