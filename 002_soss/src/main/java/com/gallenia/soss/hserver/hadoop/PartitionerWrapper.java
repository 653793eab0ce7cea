package com.gallenia.soss.hserver.hadoop;

/**
 * Picks the reduce partition, 0 to numberOfPartitions - 1, that a map output pair goes to.
 */
public abstract class PartitionerWrapper {
    protected final int numberOfPartitions;

    public PartitionerWrapper(int numberOfPartitions) {
        this.numberOfPartitions = numberOfPartitions;
    }

    public abstract int getPartition(Object key, Object value);
}
