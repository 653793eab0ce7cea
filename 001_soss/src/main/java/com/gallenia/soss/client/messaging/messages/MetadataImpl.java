/*
 * Builds a cached object's metadata from plain values: second counts become TimeSpan values inside
 * a new CreatePolicy, each parent key is wrapped as a CachedObjectId, and the size, proxy flag and
 * create and update times are stored as passed.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.BackingStoreAsyncPolicy;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.CoherencyPolicy;
import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.ExtendedObjectMetadata;
import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.ObjectPreemptionPriority;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.StateServerKey;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>Metadata describing a cached object: its size, create policy, parents and create/update times.</p>
 */
public class MetadataImpl extends ExtendedObjectMetadata {
    /**
     * Package-private, so instances are created only from this package; the fields it assigns are
     * inherited from ExtendedObjectMetadata. A null parentsBySSK throws NullPointerException in
     * the loop below.
     */
    MetadataImpl(long objectSize, long timeoutSeconds, boolean absoluteTimeout, boolean absoluteTimeoutOnRead, boolean replicationAllowed,
                 ObjectPreemptionPriority preemptionPriority, Set<StateServerKey> parentsBySSK, BackingStoreAsyncPolicy backingStoreAsyncPolicy,
                 long backingStoreIntervalSeconds,CoherencyPolicy cp, boolean allowRemote, boolean isProxy, long createTime, long updateTime) {
        objectSizeBytes = objectSize;
        createPolicy = new CreatePolicy();
        // Timeouts arrive as whole seconds, so a value of 600 becomes a ten-minute TimeSpan; the
        // backing store interval is converted the same way.
        createPolicy.setTimeout(TimeSpan.fromSeconds(timeoutSeconds));
        createPolicy.setAbsoluteTimeout(absoluteTimeout);
        createPolicy.setAbsoluteTimeoutOnRead(absoluteTimeoutOnRead);
        createPolicy.setAllowReplication(replicationAllowed);
        createPolicy.setPreemptionPriority(preemptionPriority);
        createPolicy.setBackingStoreAsyncPolicy(backingStoreAsyncPolicy);
        createPolicy.setBackingStoreInterval(TimeSpan.fromSeconds(backingStoreIntervalSeconds));
        createPolicy.setDefaultCoherencyPolicy(cp);
        createPolicy.setAllowRemoteAccess(allowRemote);
        // Each instance gets its own new IndexCollection, which getIndexCollection returns.
        _indexCollection = new IndexCollection();
        this.isProxy = isProxy;
        parents = new HashSet<>();
        // Parents are held as a set of CachedObjectId, each wrapping one StateServerKey.
        for (StateServerKey parent: parentsBySSK){
            parents.add(new CachedObjectId<>(parent));
        }
        this.createTime = createTime;
        this.updateTime = updateTime;
    }
    @Override
    public IndexCollection getIndexCollection()
    {
        return _indexCollection;
    }
}
