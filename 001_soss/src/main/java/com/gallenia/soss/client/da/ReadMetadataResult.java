package com.gallenia.soss.client.da;

import com.gallenia.soss.client.ExtendedObjectMetadata;

/** 
 * Returned by a {@code dataAccessor.readMetadata} operation.
 * If an object exists in the cache, the metadata for the object is available.
 */
public class ReadMetadataResult {
    private StateServerResult _status;
    private ExtendedObjectMetadata _metadata;
    private boolean _stale;

    /**
     * The fields are set only here and have no setters.
     */
    ReadMetadataResult(StateServerResult status, ExtendedObjectMetadata metadata, boolean stale) {
        this._status = status;
        this._metadata = metadata;
        this._stale = stale;
    }

    /**
     * Status-only form: getMetadata() returns null and isStale() returns false.
     */
    ReadMetadataResult(StateServerResult status) {
        this(status, null, false);
    }

    public StateServerResult getStatus() {
        return _status;
    }

    public ExtendedObjectMetadata getMetadata() {
        return _metadata;
    }

    /**
     * Indicates whether the metadata applies to the dirty write epoch.  Only possible for
     * {@code SyncReadThrough} and {@code AsyncReadThrough} Of the ReadOptions options.
     * @return True if metadata is in the dirty epoch, false if it is in the committed epoch or the ReadOptions used
     * does not specify a write-behind cache.
     */
    public boolean isStale() {
        return _stale;
    }
}
