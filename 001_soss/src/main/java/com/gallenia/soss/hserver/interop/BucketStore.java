/*
 * Declares the bucket store operations. Instance methods store indexed objects in buckets, list
 * and clear a bucket, and read, write, unlock and remove an image. Static methods delegate to the
 * package's implementation for helpers that do not depend on an image. BucketStoreFactory hands
 * out one instance per image name.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public abstract class BucketStore {

    /**
     * Resolves a bucket's host from a partition map cached on first use, using the low 16 bits of
     * the bucket number.
     */
    public static InetAddress getBucketLocation(BucketId bucketId) throws StateServerException {
        return BucketStoreImpl.getBucketLocation(bucketId);
    }

    public abstract BucketId getNextLocalBucketId() throws StateServerException;
    public abstract void putObject(BucketId bucketId, long objectIndex, byte[] object, int length) throws StateServerException;
    public abstract LinkedList<StateServerKey> getBucketContents(BucketId bucketId) throws StateServerException;
    public abstract void clearBucket(BucketId bucketId) throws StateServerException;

    public abstract Image getImage(boolean lock) throws StateServerException, IOException, ClassNotFoundException;
    public abstract void writeImage(Image image, boolean unlock) throws StateServerException;
    public abstract void unlockImage() throws StateServerException;
    public abstract void removeImage() throws StateServerException;

    /**
     * Yields 1024 freshly created ids for the app, one for each partition number from 0 to 1023.
     */
    public static List<BucketId> bucketizeNamedCache(int appId) {
        return BucketStoreImpl.getAllBucketsForTheNamedCache(appId);
    }

    public static List<StateServerKey> getNamedCacheBucketContents(BucketId id) throws StateServerException {
        return BucketStoreImpl.getNamedCacheBucketContents(id);
    }

    public static ObjectReader getObjectReader(int initialSize) {
        return new ObjectReaderImpl(initialSize);
    }
}
