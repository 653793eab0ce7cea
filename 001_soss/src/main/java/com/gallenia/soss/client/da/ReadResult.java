package com.gallenia.soss.client.da;

/**
 * Returned by a {@code dataAccessor.Read} operation.
 * If an object exists in the cache, the object data is loaded
 * into a byte array and returned enclosed by the {@code ReadResult}.
 */
public class ReadResult {
    private StateServerResult _status;
    private boolean _resultIsCachedObject;
    private Object _readResult;

    private int _objectVersion;
    private int _byteStreamSize;

    /**
     * Status-only result: no payload, with version 0 and size 0.
     */
    ReadResult(StateServerResult status) {
        _status = status;
        _resultIsCachedObject = false;
        _readResult = null;
        _objectVersion = 0;
        _byteStreamSize = 0;
    }
    ReadResult(StateServerResult status, byte[] bytes, int objectVersion) {
        _status = status;
        _resultIsCachedObject = false;
        _readResult = bytes;
        _objectVersion = objectVersion;
        // A null byte array gives a size of 0.
        _byteStreamSize = (bytes == null) ? 0 : bytes.length;
    }

    /**
     * Holds a deserialized object from the client cache. No bytes are present to measure, so the
     * caller supplies byteStreamSize.
     */
    ReadResult(StateServerResult status, Object cachedObject, int objectVersion, int byteStreamSize) {
        _status = status;
        _resultIsCachedObject = true;
        _readResult = cachedObject;
        _objectVersion = objectVersion;
        _byteStreamSize = byteStreamSize;
    }

    int getObjectVersion() {
        return _objectVersion;
    }

    /**
     * @return Returns the size of the stored object as a byte stream.
     * Note: If DASP is enabled, the size of the stored byte stream might differ from the size of the byte stream inside the ReadResult.
     * To get the object size that cache server sees, use this method.
     */
    int getByteStreamSize() {
        return _byteStreamSize;
    }

    public StateServerResult getStatus() {
        return _status;
    }

    /**
     * getBytes and getCachedObject each throw UnsupportedOperationException when the result holds
     * the other kind of payload.
     */
    public byte[] getBytes() {
        if (_resultIsCachedObject)
            throw new UnsupportedOperationException("ReadResult holds deserialized cached object from client-side cache. Serialized byte stream is unavailable.");
        else
            return (byte[]) _readResult;
    }

    public Object getCachedObject() {
        if (!_resultIsCachedObject)
            throw new UnsupportedOperationException("ReadResult holds serialized byte stream. Cached object is unavailable.");
        else
            return _readResult;
    }

    /** 
     * Used by the client cache to test if the read result 
     * contains the currently cached object. If true, the data accessor returns the 
     * cached object from the client cache.
     */
    public boolean isCachedObjectValid() {
        // True only for a successful result built with the cached-object constructor.
        return (_status == StateServerResult.Success && _resultIsCachedObject);
    }

    /**
     * Defaults to false. No constructor sets it; only setStale does.
     */
    private boolean stale = false;

    public boolean isStale() {
        return stale;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

}
