/*
 * Bundles everything DataGridChunkedCollectionReader.getGridReader needs to build a reader. On top
 * of the shared parameters it adds the key and value classes, a second key serializer, the sort
 * switch, buffer pool sizing and the chunk read timeout. All values are fixed at construction and
 * are only read through getters.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.util.SerializationMode;

/**
 * Parameters that are needed to instantiate a reader
 */
public class DataGridReaderParameters<KEY,VALUE> extends DataGridParameters<KEY,VALUE>{
    private Class<KEY> _keyClass;
    private Class<VALUE> _valueClass;
    private SerializerDeserializer<KEY> _secondKeySerializer;
    /**
     * Passed to the reader's key list to choose whether keys are sorted before reading.
     */
    private boolean _sortEnabled;
    /**
     * The buffer count and size set the reader's chunk buffer pools. The timeout is passed to the
     * base reader and limits how long it waits for a chunk from the grid.
     */
    private int _maxNumberOfBuffersToUse, _bufferSize, _chunkReadTimeout;
    public SerializerDeserializer<KEY> getSecondKeySerializer() {
        return _secondKeySerializer;
    }
    public Class<KEY> getKeyClass() {
        return _keyClass;
    }
    public Class<VALUE> getValueClass() {
        return _valueClass;
    }
    public boolean isSortEnabled() {
        return _sortEnabled;
    }
    public int getMaxNumberOfBuffersToUse() {
        return _maxNumberOfBuffersToUse;
    }
    public int getBufferSize() {
        return _bufferSize;
    }
    public int getChunkReadTimeout() { return this._chunkReadTimeout; }
    /**
     * The argument order differs from the reader constructor: here the second key serializer comes
     * after the serialization mode.
     */
    public DataGridReaderParameters(int region,
                                    int appId,
                                    boolean memoryMappedFileEnabled,
                                    SerializerDeserializer<KEY> firstKeySerializer,
                                    SerializerDeserializer<VALUE> valueSerializer,
                                    SerializationMode serializationMode,
                                    SerializerDeserializer<KEY> secondKeySerializer,
                                    Class<KEY> keyClass,
                                    Class<VALUE> valueClass,
                                    boolean sortEnabled,
                                    int maxNumberOfBuffersToUse,
                                    int bufferSize,
                                    int chunkReadTimeout) {
        super(region, appId, memoryMappedFileEnabled, firstKeySerializer, valueSerializer, serializationMode);
        this._secondKeySerializer = secondKeySerializer;
        this._keyClass = keyClass;
        this._valueClass = valueClass;
        this._sortEnabled = sortEnabled;
        this._maxNumberOfBuffersToUse = maxNumberOfBuffersToUse;
        this._bufferSize = bufferSize;
        this._chunkReadTimeout = chunkReadTimeout;
    }
}
