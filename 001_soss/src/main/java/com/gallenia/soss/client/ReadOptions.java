package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * This class defines read options for various {@code NamedCache} read operations.
 */
public final class ReadOptions implements Serializable{
    /**
     * Every constructor chains to the five-argument one, which overwrites all of these except
     * _readMode. The defaults callers actually get come from the constructor chain.
     */
    private ReadLockingMode _lockingMode = ReadLockingMode.NoLockOnRead;
    private GeoServerReadMode _geoServerReadMode = GeoServerReadMode.Remote;
    private CreateHandler _createHandler;
    private Object _readThroughArgument;
    private CreatePolicy _readThroughCreatePolicy;
    /**
     * This is the only field no constructor sets. It stays Default unless setReadMode is called.
     */
    private ReadMode _readMode = ReadMode.Default;

    /**
     * This is commonly used with {@code getAndLock} and {@code getAndUnlock} methods.
     * @param lockingMode One of the following values:
     * {@code NoLockOnRead} - read the object without locking it.
     * {@code LockOnRead} - read the object and lock it.
     */

    public ReadOptions(ReadLockingMode lockingMode) {
        // The one-argument form defaults to local reads, not to the Remote value of the field
        // initializer.
        this(lockingMode, GeoServerReadMode.LocalDoNotThrowOnStaleData);
    }

    /**
     * This constructor sets how the data is read from remote and local storages.
     *
     * @param lockingMode One of the following values:
     * {@code NoLockOnRead} - read the object without locking it.
     * {@code LockOnRead} - read the object and lock it.
     *
     * @param geoServerReadMode One of the following values:
     * {@code Remote} - always read data from remote storage.
     * {@code LocalDoNotThrowOnStaleData} - read the object from local storage.
     */

    public ReadOptions(ReadLockingMode lockingMode, GeoServerReadMode geoServerReadMode) {
        // Read-through stays off: no handler, no argument and no policy.
        this(lockingMode, geoServerReadMode, null, null, null);
    }

    /**
     * This constructor sets the read-through capabilities.
     *
     * @param createArgument The argument that is passed to the create handler when
     * a cache miss event occurs.
     *
     * @param createPolicy Indicates when the create handler should be invoked on a cache miss.
     */

    public ReadOptions(ReadLockingMode lockingMode, GeoServerReadMode geoServerReadMode, CreateHandler createHandler, Object createArgument, CreatePolicy createPolicy) {
        // Values are stored as given; null is not rejected here.
        _lockingMode = lockingMode;
        _geoServerReadMode = geoServerReadMode;
        _createHandler = createHandler;
        _readThroughArgument = createArgument;
        _readThroughCreatePolicy = createPolicy;
    }

    /**
     * Specifies how an object is read from the cache.
     * @param mode Read hint; do not use for normal reading of objects. It might be helpful
     * to use this for reading an object if you are reading it from the same client where it was accessed recently.
     * This mode might work slower than the default mode when the object is not accessed in the local storage of the client.
     */
    public void setReadMode(ReadMode mode) {
        _readMode = mode;
    }

    /**
     * Indicate how an object is read from the cache.
     * @return Read hint; do not use for normal reading of objects. It might be helpful
     * to use this for reading an object if you are reading it from the same client where it was accessed recently.
     * This mode might work slower than the default mode when the object is not accessed in the local storage of the client.
     */
    public ReadMode getReadMode() {
        return _readMode;
    }

    /**
     * @return Specifies options for locking objects for the item accessed.
     */
    public ReadLockingMode getLockingMode() {
        return _lockingMode;
    }

    /**
     * @return Specifies how the data is read from remote and local storages.
     */
    public GeoServerReadMode getGeoServerReadMode() {
        return _geoServerReadMode;
    }

    /**
     *
     * @return Specifies the handler that will be invoked to create the object if the object does not exist in the cache.
     */
    public CreateHandler getCreateHandler() {
        return _createHandler;
    }

    /**
     * @return The argument that is passed to the create handler when
     * a cache miss event occurs.
     */
    public Object getCreateArgument() {
        // Written through setReadThroughArgument; the getter and the setter use different names
        // for the same field.
        return _readThroughArgument;
    }

    /**
     * Indicates when the create handler should be invoked on a cache miss.
     */
    public CreatePolicy getCreatePolicy() {
        // Written through setReadThroughCreatePolicy.
        return _readThroughCreatePolicy;
    }

    /**
     * Specifies options for locking objects for the item accessed.
     * @param lockingMode One of the following values:
     * {@code ReadLockingMode.NoLockOnRead} - read the object without locking it.
     * {@code ReadLockingMode.LockOnRead} - read the object and lock it.
     */
    public void setLockingMode(ReadLockingMode lockingMode) {
        this._lockingMode = lockingMode;
    }

    /**
     * Specifies how the data is read from remote and local storages.
     * @param geoServerReadMode One of the following values:
     * {@code Remote} - always read data from remote storage.
     * {@code LocalDoNotThrowOnStaleData} - read the object from local storage.
     */

    public void setGeoServerReadMode(GeoServerReadMode geoServerReadMode) {
        this._geoServerReadMode = geoServerReadMode;
    }

    /**
     * The handler that will be invoked to create the object if the object does not exist in the cache.
     * @param createHandler Custom CreateHandler for creating objects, or null to request default behaviour.
     */
    public void setCreateHandler(CreateHandler createHandler) {
        this._createHandler = createHandler;
    }

    /**
     *
     * @param readThroughArgument The argument that is passed to the create handler.
     * Use when a cache miss event occurs.
     */
    public void setReadThroughArgument(Object readThroughArgument) {
        this._readThroughArgument = readThroughArgument;
    }

    /**
     * Indicates when the create handler should be invoked on a cache miss.
     * @param readThroughCreatePolicy The policy for invoking the create handler on a cache miss.
     */
    public void setReadThroughCreatePolicy(CreatePolicy readThroughCreatePolicy) {
        this._readThroughCreatePolicy = readThroughCreatePolicy;
    }


}
