package com.gallenia.soss.client;

/**
 * Holds either serialized bytes or a deserialized cached object, never both. _resultIsCachedObject
 * says which, and only the matching getter works.
 */
public class ReadResult {

    private StateServerResult _status;
    private boolean _resultIsCachedObject;
    private Object _readResult;
    private int _objectVersion; 
    private int _byteStreamSize;

    /**
     * Status-only result with no payload, version 0 and size 0. getBytes returns null.
     */
    ReadResult(StateServerResult status) {
        _status = status;
        _resultIsCachedObject = false;
        _readResult = null;
        _objectVersion = 0;
        _byteStreamSize = 0;
    }

    /**
     * The size comes from the array length, and a null array gives 0.
     */
    ReadResult(StateServerResult status, byte[] readResult, int objectVersion) {
        _status = status;
        _resultIsCachedObject = false;
        _readResult = readResult;
        _objectVersion = objectVersion;
        _byteStreamSize = (readResult == null) ? 0 : readResult.length;
    }

    /**
     * The only constructor that marks the result as a cached object. The byte size is passed in
     * because the bytes themselves are not held.
     */
    ReadResult(StateServerResult status, Object readResult, int objectVersion, int byteStreamSize) {
        _status = status;
        _resultIsCachedObject = true;
        _readResult = readResult;
        _objectVersion = objectVersion;
        _byteStreamSize = byteStreamSize;
    }

    /**
     * Returns the current version of the object that was read.
     */
    int getObjectVersion() {
        return _objectVersion;        
    }

    int getByteStreamSize() {
        return _byteStreamSize;
    }

    public StateServerResult getStatus() {
        return _status;
    }

    /**
     * Returns the serialized object in byte array format.
     * A call to this method throws UnsupportedOperationException if the ReadResult object holds a
     * deserialized object from the local cache.
     * Use {@link #getCachedObject()} to retrieve the deserialized object from the local cache.
     *
     * @return  Byte array of the {@code ReadResult} object.
     */
    public byte[] getBytes() {
        if (_resultIsCachedObject) {
            throw new UnsupportedOperationException("ReadResult holds deserialized cached object from client-side cache. Serialized byte stream is unavailable.");
        }
        return (byte[]) _readResult;
    }
    
    /**
     * Returns the deserialized object from local cache. 
     * A call to this method throws UnsupportedOperationException if the ReadResult object holds a
     * serialized byte array.  Use {@link #getBytes()} to retrieve the byte array.
     *
     * @return  Deserialized object from the local cache.
     */
    public Object getCachedObject() {
        if (!_resultIsCachedObject) {
            throw new UnsupportedOperationException("ReadResult holds serialized byte stream. Cached object is unavailable.");
        }
        return _readResult;
    }
    
    /**
     * Returns true if the status is {@link StateServerResult#Success} and the ReadResult object holds a
     * deserialized object from the local cache.
     *
     * @return Validity of cached object.
     */
    public boolean isCachedObjectValid() {
        return _status == StateServerResult.Success && _resultIsCachedObject;
    }
}
