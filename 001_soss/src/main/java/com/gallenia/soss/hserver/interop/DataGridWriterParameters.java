/*
 * Carries the shared grid parameters plus the map task context and a Hadoop partition number, used
 * to build a DataGridChunkedCollectionWriter.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.util.SerializationMode;

/**
 * Parameters that are needed to instantiate a writer
 */
public class DataGridWriterParameters<KEY, VALUE> extends DataGridParameters<KEY, VALUE> {
    /**
     * The writer reads its buffer sizing, hash table size, application id and fixed-value-length
     * settings from this context.
     */
    RunMapContext<KEY, VALUE> _mapperContext;

    /**
     * Can be changed after construction through setHadoopPartition. It is separate from the region
     * used as the grid partition.
     */
    int _hadoopPartition;

    public DataGridWriterParameters(int region,
                                    int appId,
                                    boolean memoryMappedFileEnabled,
                                    SerializerDeserializer<KEY> keySerializer,
                                    SerializerDeserializer<VALUE> valueSerializer,
                                    SerializationMode serializationMode,
                                    RunMapContext<KEY, VALUE> mapperContext, int hadoopPartition) {
        super(region, appId, memoryMappedFileEnabled, keySerializer, valueSerializer, serializationMode);
        this._mapperContext = mapperContext;
        this._hadoopPartition = hadoopPartition;
    }

    public RunMapContext<KEY, VALUE> getMapperContext() {
        return _mapperContext;
    }

    public int getHadoopPartition() {
        return _hadoopPartition;
    }

    public void setHadoopPartition(int hadoopPartition) {
        this._hadoopPartition = hadoopPartition;
    }
}
