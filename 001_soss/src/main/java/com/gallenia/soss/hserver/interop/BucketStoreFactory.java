/*
 * Caches one bucket store per image name for the life of the process. Stores are created under a
 * lock on the shared map, so concurrent callers asking for the same name get the same instance.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.StateServerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains a set of bucket stores which are distinguished by an image name
 */
public class BucketStoreFactory {

    private static final Map<String, BucketStore> bucketStores = new HashMap<String, BucketStore>();

    public static BucketStore getBucketStore(String imageName) throws StateServerException {
        synchronized (bucketStores) {
            BucketStore bucketStore = bucketStores.get(imageName);
            if (bucketStore == null) {
                // The name's String hash becomes the store's dataset id; a null name throws
                // NullPointerException here.
                bucketStore = new BucketStoreImpl(hashString(imageName));
                bucketStores.put(imageName, bucketStore);
            }
            return bucketStore;
        }
    }

    private static int hashString(String value) {
        return value.hashCode();
    }
}
