package com.gallenia.soss.client.da;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum ReadOptions {
    /**
     * Requests an exclusive lock on the object. If an object is locked,
     * all clients except the lock owner cannot read or update the object.
     * Only the owner of the lock can unlock the object.
     */
    LockObject,

    /**
     * Allow locked objects to be read.
     */
    ObjectMayBeLocked,

    /**
     * Allow non-existent objects when using bulk or asynchronous read.
     */
    ObjectMayNotExist,

    /**
     * If local client caching is enabled for the application,
     * the read operation returns an empty result instead of a copy of the object.
     */
    ReturnCachedObjectIfValid,

    /**
     * The cache reads through a remote data source if the object does not
     * exist.  Reads are intercepted when reading through.  If the operation fails, an exception is thrown.
     */
    SyncReadThrough,

    /**
     * Like the {@code SyncReadThrough} option, the cache reads through a remote data source if the object does
     * not exist.  However, operation failures are hidden from the application.  If the operation fails, the
     * exception is not thrown to the caller and the result does not contain the object.
     */
    AsyncReadThrough,

    /**
     * ReadThroughPendingException is thrown under this option when the object has not yet been
     * loaded by read-through.
     */
    ReadThroughPoll,

    /**
     * Bypass the local client cache.  This option is used to pull a fresh copy of an object from the cache server.
     */
    ReadRemoteObject,

    /**
     * Only attempt to retrieve the remote copy of the object synchronously.
     * This option is useful when only a synchronous read-through loader is configured.
     */
    ReadRemoteSyncOnly,

    /**
     * Only attempt to retrieve the object from the specified partition ID.
     */
    ReadPartition,

    /**
     * Only attempt to fulfill the request if it is possible to do so
     * with the cache nodes that the cache is running in HServer mode on.
     */
    HServerRequest,

    /**
     * Optimized retrieval from the client cache with asynchronous refresh from the
     * cache server.
     */
    ReturnClientCacheWithAsyncRefresh,

    /**
     * Reads statistics about a Digital Twin for a particular key and particular property. 
     */
    ReadDigitalTwinStats;

    /**
     * Each getter returns the same shared, unmodifiable instance, so add() on it throws
     * UnsupportedOperationException. Callers wanting more options must copy the set first. For the
     * empty set use EnumSet.noneOf, because EnumSet.copyOf rejects an empty collection that is not
     * itself an EnumSet.
     */
    private static Set<ReadOptions> _none = Collections.unmodifiableSet(EnumSet.noneOf(ReadOptions.class));
    private static Set<ReadOptions> _lockObject = Collections.unmodifiableSet(EnumSet.of(ReadOptions.LockObject));
    private static Set<ReadOptions> _objectMayNotExist = Collections.unmodifiableSet(EnumSet.of(ReadOptions.ObjectMayNotExist));
    private static Set<ReadOptions> _returnCachedIfValid = Collections.unmodifiableSet(EnumSet.of(ReadOptions.ReturnCachedObjectIfValid));
    private static Set<ReadOptions> _asyncRT = Collections.unmodifiableSet(EnumSet.of(ReadOptions.AsyncReadThrough));
    private static Set<ReadOptions> _syncRT = Collections.unmodifiableSet(EnumSet.of(ReadOptions.SyncReadThrough));

    public static Set<ReadOptions> getEmptySet() {
        return _none;
    }

    public static Set<ReadOptions> getObjectMayNotExistSet() {
        return _objectMayNotExist;
    }

    public static Set<ReadOptions> getReturnCachedObjectIfValidSet() {
        return _returnCachedIfValid;
    }

    public static Set<ReadOptions> getLockObjectSet() {
        return _lockObject;
    }

    public static Set<ReadOptions> getAsyncReadThroughSet() {
        return _asyncRT;
    }

    public static Set<ReadOptions> getSyncReadThroughSet() {
        return _syncRT;
    }
}
