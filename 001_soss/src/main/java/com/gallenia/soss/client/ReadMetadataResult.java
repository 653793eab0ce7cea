/*
 * Pairs a StateServerResult status with the metadata of an object.
 */
package com.gallenia.soss.client;

public class ReadMetadataResult {
    private StateServerResult _status;
    private ObjectMetadata _metadata;

    ReadMetadataResult(StateServerResult status, ObjectMetadata metadata) {
        _status = status;
        _metadata = metadata;
    }

    ReadMetadataResult(StateServerResult status) {
        _status = status;
        // With only a status given, getMetadata returns null, so callers must check the status
        // first.
        _metadata = null;
    }

    public StateServerResult getStatus() {
        return _status;
    }

    public ObjectMetadata getMetadata() {
        return _metadata;
    }
}
