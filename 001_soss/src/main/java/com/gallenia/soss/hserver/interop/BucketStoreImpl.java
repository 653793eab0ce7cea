/*
 * Implements the bucket store on top of the state server. Every key built by getKey shares one
 * base app id and carries a bucket number, an opcode, an object index and the dataset id, so one
 * instance addresses only its own image's objects. A bucket is a server object created under a
 * global parent object, and stored objects are created with the bucket object as their parent. The
 * image lives in one shared accessor, gdso, which is read with optional locking and written either
 * as create-or-update or as update-with-unlock. Static helpers cover named-cache buckets, which
 * are addressed by partition keys rather than by dataset keys.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.IndexValue;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectExistsException;
import com.gallenia.soss.client.da.ObjectLockedException;
import com.gallenia.soss.client.da.ObjectNotFoundException;
import com.gallenia.soss.client.da.ReadOptions;
import com.gallenia.soss.client.da.ReadResult;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ReadObjectReply;
import com.gallenia.soss.client.messaging.messages.ReadObjectRequest;
import com.gallenia.soss.client.messaging.messages.SossKeyList;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.HostToPartitionsMapping;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class BucketStoreImpl extends BucketStore {

    /**
     * Holds, for each bucket, a create policy naming the bucket object as parent; putObject fills
     * it lazily. Because BucketId keeps reference equality, an entry is found only when the same
     * BucketId instance is passed again.
     */
    private Map<BucketId, CreatePolicy> createPolicyCache = Collections.synchronizedMap(new HashMap<BucketId, CreatePolicy>());

    /**
     * Partition-to-host map fetched on the first getBucketLocation call and then reused by every
     * store.
     */
    private static HostToPartitionsMapping bucketToLocation;

    private int datasetId;
    /**
     * Image accessor shared by all image calls on this store; getImage synchronizes on it so that
     * setting its lock flag and reading stay paired.
     */
    private final DataAccessor gdso;

    public BucketStoreImpl(int datasetId) throws StateServerException {
        // Supplied by the factory as the image name's hash; it fills the last key slot and so
        // keeps each image's keys apart.
        this.datasetId = datasetId;

        // The state stored in the internal GDSO image. The image is the root object for the given dataset
        StateServerKey gdsoKey = getKey(161, null, 0, false);
        gdso = new DataAccessor(gdsoKey);

        // Caching is disabled for the gdso object
        gdso.setAllowCaching(false);
    }

    /**
     * Builds every dataset key, with int slots for bucket number, opcode, object index and dataset
     * id, plus the bucket's UUID. Example: bucket 7, opcode 163 and index 42 give slots {7, 163,
     * 42, datasetId}; a null id gives number 0 and a null UUID. Only the low 32 bits of
     * objectIndex are kept.
     */
    public StateServerKey getKey(int opcode, BucketId id, long objectIndex, boolean dependencySpace) throws StateServerException {
        int bucketNumber = 0;
        UUID uuid = null;
        if (id != null) {
            if (id.isDummyId()) throw new RuntimeException("Invalid bucket id");
            bucketNumber = id.getBucketNumber();
            uuid = id.getId();
        }
        // dependencySpace ORs an extra bit into the base app id; getBucketContents reads that
        // variant and then filters its results back to the base value.
        return new StateServerKey(
                (dependencySpace ? 536870912 : 0) | 0xdd15ab5,
                new int[]{bucketNumber, opcode, (int) objectIndex, datasetId},
                uuid);
    }

    /**
     * Builds a key for a whole named-cache partition from the caller's app id and partition
     * number, with hashing turned off; getNamedCacheBucketContents reads it with ReadPartition.
     */
    public static StateServerKey getPartitionKey(int appId, int partitionNumber) throws StateServerException {
        StateServerKey key = new StateServerKey(
                appId,
                new int[]{partitionNumber, 0, 0, 0},
                null);
        key.setUseKeyHashing(false);
        return key;
    }

    public static InetAddress getBucketLocation(BucketId bucketId) throws StateServerException {
        if (bucketToLocation == null) bucketToLocation = HostToPartitionsMapping.getCurrent();

        // Bucket number 70000, for example, maps to partition 70000 & 0xFFFF = 4464.
        int partition = bucketId.getBucketNumber() & 0xFFFF;
        return bucketToLocation.getForPartition(partition);
    }

    @Override
    public BucketId getNextLocalBucketId() throws StateServerException {

        // Request a new bucket id from the internal grid de counter object
        DataAccessor da = new DataAccessor(getKey(165, null, 0, false));
        da.setLockedWhenReading(false);
        da.read();

        ReadObjectRequest request = new ReadObjectRequest(getKey(166, null, 0, false), ReadOptions.getEmptySet());
        // The request goes straight through the shared connection channel, and the reply carries
        // the new bucket number; a returned 4095 would make the BucketId constructor throw.
        ReadObjectReply reply = ClientConnectionChannel.getInstance().send(request);

        BucketId bid = new BucketId(reply.gedBID(), 0);

        // Create the bucket object
        da = new DataAccessor(getKey(162, bid, 0, false));
        da.setLockedWhenReading(false);
        CreatePolicy policy = new CreatePolicy(TimeSpan.INFINITE_TIMEOUT);
        // Each new bucket object never expires and is a child of the image's global parent object,
        // which is created here if it is missing.
        policy.setParents(Arrays.asList(getOrCreateGlobalParentObject()));
        da.create(policy, 0);

        return bid;
    }

    /**
     * Returns the key of the global parent object (opcode 161, index 1), creating it when a read
     * finds nothing. If another client creates it first, the ObjectExistsException is swallowed,
     * and a second read must then find it or the call fails.
     */
    public StateServerKey getOrCreateGlobalParentObject() throws StateServerException {
        // Create the parent object where all buckets of an image are stored
        StateServerKey parentObject = getKey(161, null, 1, false);
        DataAccessor da = new DataAccessor(parentObject);
        da.setLockedWhenReading(false);

        if (da.read(false) == null) {
            try {
                da.create(0, 0);
            } catch (ObjectExistsException ignore) {
                if (da.read(false) == null) {
                    throw new StateServerException(StatusCodes.OP_FAILED, "Error reading image.");
                }
            }
        }
        return parentObject;
    }

    public void removeGlobalParentObject() throws StateServerException {
        StateServerKey parentObject = getKey(161, null, 1, false);
        DataAccessor da = new DataAccessor(parentObject);

        try {
            da.delete();
        } catch (ObjectNotFoundException ignore) {}
    }

    @Override
    public void putObject(BucketId bucketId, long objectIndex, byte[] object, int length) throws StateServerException {

        try {
            // Concurrent first calls for one bucket may each build an identical policy before one
            // of them is stored.
            CreatePolicy policy = createPolicyCache.get(bucketId);
            if (policy == null) {
                StateServerKey bmo = getKey(162, bucketId, 0, false);
                policy = new CreatePolicy(TimeSpan.INFINITE_TIMEOUT);
                policy.setParents(Arrays.asList(bmo));
                createPolicyCache.put(bucketId, policy);
            }

            StateServerKey key = getKey(163, bucketId, objectIndex, false);
            final DataAccessor da = new DataAccessor(key);
            da.setLockedWhenReading(false);
            // Creating the object as a child of the bucket object is what lets clearBucket remove
            // it by rewriting that bucket.
            da.create(policy, object, 0, length, false);
        } catch (StateServerException e) {
            throw new RuntimeException("Cannot put object in the grid. Object index = " + objectIndex, e);
        }
    }

    @Override
    public LinkedList<StateServerKey> getBucketContents(BucketId bucketId) throws StateServerException {
        LinkedList<StateServerKey> keys = new LinkedList<StateServerKey>();

        // Reads the dependency-space variant of the bucket object; a null result returns an empty
        // list.
        DataAccessor da = new DataAccessor(getKey(162, bucketId, 0, true));
        da.setLockedWhenReading(false);
        byte[] result = da.read(false);
        if (result == null) {
            return keys;
        }

        SossKeyList list = SossKeyList.deserialize(result);

        // Filter bucket contents by app id
        for (StateServerKey key : list) {
            // Keeps only keys with the base app id, dropping any that carry the dependency bit or
            // another app id.
            if (key.getAppId() == 0xdd15ab5) {
                keys.add(key);
            }
        }

        // Sorting is ascending by the int at byte offset 8 of each serialized key, so callers
        // receive the objects in index order.
        Collections.sort(keys, new Comparator<StateServerKey>() {
            @Override
            public int compare(StateServerKey k1, StateServerKey k2) {
                int index1 = BitConverter.getInt(k1.toByteArray(), 8); // offset of the object index part in a key
                int index2 = BitConverter.getInt(k2.toByteArray(), 8);
                return index1 - index2;
            }
        });
        return keys;
    }

    public static LinkedList<StateServerKey> getNamedCacheBucketContents(BucketId id) throws StateServerException {
        if (id.isDummyId()) throw new StateServerException(StatusCodes.OP_FAILED, "Illegal bucket id " + id);
        LinkedList<StateServerKey> keys = new LinkedList<StateServerKey>();

        // Only the low 12 bits are used, and they must be below 1024: bucket 5000 gives 5000 &
        // 0xFFF = 904 and passes, while 2000 stays 2000 and throws. Ids from
        // getAllBucketsForTheNamedCache, numbered 0 to 1023, always pass.
        int partitionNumber = id.getBucketNumber() & 0xFFF;
        if (partitionNumber < 0 || partitionNumber >= 1024)
            throw new RuntimeException("Cannot query bucket contents " + id);

        StateServerKey partitionKey = BucketStoreImpl.getPartitionKey(id.getAppId(), partitionNumber);

        DataAccessor da = new DataAccessor(partitionKey);
        da.setLockedWhenReading(false);

        Set<ReadOptions> readOptions = EnumSet.of(ReadOptions.ReadPartition);
        ReadResult readResult = da.read(readOptions);
        // Any status other than Success yields an empty list rather than an error.
        if (readResult.getStatus() == StateServerResult.Success) {
            SossKeyList list = SossKeyList.deserialize(readResult.getBytes());
            for (StateServerKey key : list) {
                keys.add(key);
            }
        }

        return keys;
    }

    @Override
    public void clearBucket(BucketId bucketId) throws StateServerException {
        // A dummy id has no bucket object, so clearing it does nothing.
        if (bucketId.isDummyId()) return;
        DataAccessor da = new DataAccessor(getKey(162, bucketId, 0, false));

        // Rewrite the bucket object with its own contents, which releases the objects depending on it
        byte[] contents;
        try {
            contents = da.read();
        } catch (ObjectNotFoundException e) {
            throw new StateServerException(StatusCodes.OP_FAILED, "Cannot clear nonexistent bucket:" + bucketId);
        }

        // Rewrites the bucket with the same bytes; the polling below confirms that the dependent
        // objects are gone.
        da.update(contents, 0, contents.length);

        // wait a bit and verify that objects are removed
        for (int i = 0; i < 10; i++) {
            // Checks up to 10 times, 100 ms apart (about one second in all), for the bucket
            // listing to become empty, then fails.
            if (getBucketContents(bucketId).size() == 0) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {}
        }
        throw new StateServerException(StatusCodes.OP_FAILED, "Cannot clear bucket");
    }

    @Override
    public Image getImage(boolean lock) throws StateServerException, IOException, ClassNotFoundException {
        // Retry until the image is no longer locked
        while (true) {
            try {
                // Another thread's getImage could change the lock flag between setting it and
                // reading, so both steps happen under the accessor's monitor.
                synchronized (gdso) {
                    gdso.setLockedWhenReading(lock);
                    return (Image) gdso.readObject(false);
                }
            } catch (ObjectLockedException e) {
                try {
                    // A locked image is retried every 10 ms, with no retry limit, until the read
                    // succeeds or a different exception is thrown.
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {}
            }
        }
    }

    @Override
    public void writeImage(Image image, boolean unlock) throws StateServerException {
        if (unlock) {
            // Pairs with getImage(true): the image is updated and the unlock flag is passed on as
            // true.
            gdso.update(image, true);
        } else {
            try {
                // On the first write the image object takes the image's id string as its key
                // string, is created without expiry, and then gets the base app id as index value
                // 0 in its metadata.
                gdso.getKey().setKeyString(image.getImageIdString());
                gdso.create(new CreatePolicy(TimeSpan.INFINITE_TIMEOUT), image, false);
                ObjectMetadata md = new ObjectMetadata();
                md.getIndexCollection().add(0, new IndexValue(0xdd15ab5));
                gdso.updateMetadata(md, false);
            } catch (ObjectExistsException e) {
                // An existing image is overwritten with the unlock flag passed as false.
                gdso.update(image, false);
            }
        }
    }

    @Override
    public void unlockImage() throws StateServerException {
        try {
            gdso.releaseLock();
        } catch (ObjectNotFoundException ignore) {}
    }

    @Override
    public void removeImage() throws StateServerException {
        try {
            // Deletes the image and then its parent object; a not-found from either delete is
            // swallowed, so removing an absent image does not fail.
            gdso.delete();
            removeGlobalParentObject();
        } catch (ObjectNotFoundException ignore) {}
    }

    public static List<BucketId> getAllBucketsForTheNamedCache(int appId) {
        // Builds one id for each named-cache partition, numbered 0 to 1023, each with a fresh UUID
        // and the given app id.
        List<BucketId> bucketIds = new ArrayList<BucketId>(1024);
        for (int i = 0; i < 1024; i++) {
            bucketIds.add(new BucketId(i, appId));
        }
        return bucketIds;
    }
}
