/*
 * Adds size, creation policy, parents, proxy flag and timestamps to ObjectMetadata. Most getters
 * read through createPolicy, so that field must be set first or they throw NullPointerException.
 */
package com.gallenia.soss.client;

import java.util.Set;

public class ExtendedObjectMetadata extends ObjectMetadata {
    protected long objectSizeBytes;
    protected CreatePolicy createPolicy;
    protected Set<CachedObjectId> parents;
    protected boolean isProxy;
    protected long createTime;
    protected long updateTime;

    public int getObjectSize() {
        // The narrowing cast keeps only the low 32 bits of objectSizeBytes.
        return (int)objectSizeBytes;
    }
    public TimeSpan getTimeout() {
        return createPolicy.getTimeout();
    }
    public boolean getAbsoluteTimeout() {
        return createPolicy.getAbsoluteTimeout();
    }

    public boolean getAllowReplication() {
        return createPolicy.getAllowReplication();
    }

    public ObjectPreemptionPriority getPreemptionPriority() {
        return createPolicy.getPreemptionPriority();
    }

    public Set<CachedObjectId> getParents() {
        return parents;
    }
    public BackingStoreAsyncPolicy getBackingStoreAsyncPolicy() {
        return createPolicy.getBackingStoreAsyncPolicy();
    }

    public TimeSpan getBackingStoreInterval() {
        return createPolicy.getBackingStoreInterval();
    }

    @Override
    public IndexCollection getIndexCollection() {
        return _indexCollection;
    }

    public CoherencyPolicy getDefaultCoherencyPolicy() {
        return createPolicy.getDefaultCoherencyPolicy();
    }
    public boolean getAllowRemoteAccess() {
        return createPolicy.getAllowRemoteAccess();
    }

    public boolean isProxy(){
        return isProxy;
    }
    /**
     * Both timestamps are returned as stored, with no unit conversion.
     */
    public long createTime(){
        return createTime;
    }
    public long updateTime(){
        return updateTime;
    }
}
