/*
 * Holds the settings common to grid readers and writers: target region, application id,
 * memory-mapped buffer flag, key and value serializers, and serialization mode. Subclasses add
 * reader- or writer-specific values. All fields are set in the constructor, and only the region
 * can be changed afterwards.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.util.SerializationMode;

/**
 * Base class for parameters passed to the grid readers/writers
 */
public abstract class DataGridParameters<KEY, VALUE> {
    private int _region;
    private int _appId;
    private boolean _memoryMappedFileEnabled;
    private SerializerDeserializer<KEY> _keySerializer;
    private SerializerDeserializer<VALUE> _valueSerializer;
    private SerializationMode _serializationMode;
    /**
     * The reader and writer use the region as their grid partition number.
     */
    public int getRegion() {
        return _region;
    }

    public void setRegion(int region) {
        this._region = region;
    }

    public int getAppId() {
        return _appId;
    }

    public boolean getMemoryMappedFileEnabled() {
        return _memoryMappedFileEnabled;
    }

    /**
     * Returns the single key serializer; the reader's second key serializer is kept in
     * DataGridReaderParameters.
     */
    public SerializerDeserializer<KEY> getFirstKeySerializer() {
        return _keySerializer;
    }

    public SerializerDeserializer<VALUE> getValueSerializer() {
        return _valueSerializer;
    }

    public SerializationMode getSerializationMode() {
        return _serializationMode;
    }

    public DataGridParameters(int region, int appId, boolean memoryMappedFileEnabled,
                              SerializerDeserializer<KEY> keySerializer,
                              SerializerDeserializer<VALUE> valueSerializer, SerializationMode serializationMode) {
        this._region = region;
        this._appId = appId;
        this._memoryMappedFileEnabled = memoryMappedFileEnabled;
        this._keySerializer = keySerializer;
        this._valueSerializer = valueSerializer;
        this._serializationMode = serializationMode;
    }

}
