/*
 * Identifies a grid bucket by a number, a random UUID and an app id. The number 4095 is reserved
 * for dummy ids, which only the no-argument constructor produces.
 */
package com.gallenia.soss.hserver.interop;

import java.util.UUID;

public class BucketId {

    protected static final int DUMMY_BUCKET_NUMBER = 4095;

    protected int bucketNumber;
    protected UUID id;
    protected int appId;

    public BucketId(int bucketNumber, int appId) {
        // Rejecting 4095 here keeps dummy ids distinguishable, since isDummyId tests only the
        // number.
        if (bucketNumber == DUMMY_BUCKET_NUMBER) throw new IllegalArgumentException("Invalid bucket number.");
        this.bucketNumber = bucketNumber;
        // Each construction draws a new random UUID, so two ids with the same number still differ
        // in their keys and strings; equals is not overridden, so equality is by reference.
        this.id = UUID.randomUUID();
        this.appId = appId;
    }

    /**
     * Creates a dummy bucket id which is not used in the in-grid storage
     */
    public BucketId() {
        this.bucketNumber = DUMMY_BUCKET_NUMBER;
        this.id = UUID.randomUUID();
        this.appId = 0;
    }

    public int getBucketNumber() {
        return bucketNumber;
    }

    public UUID getId() {
        return id;
    }

    public boolean isDummyId() {
        return bucketNumber == DUMMY_BUCKET_NUMBER;
    }

    public int getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return bucketNumber + ":" + id;
    }
}
