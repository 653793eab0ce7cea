/*
 * Carries the fixed settings of one map run: partition mapping, invocation id, chunk, hash table
 * and memory sizes, key and value types and fixed value length, all set once in the constructor
 * and returned by getters without validation or conversion.
 */
package com.gallenia.soss.hserver.interop;

public abstract class RunMapContext<K, V> {
    /**
     * Indexed by Hadoop partition number and stored as passed, so later changes by the caller are
     * visible; it may be null, in which case PartitionWriters sizes its writer table to 1024
     * entries.
     */
    protected final int[] partitionMapping;
    protected final int invocationId;
    protected final int outputChunkSizeKb;
    protected final int hashTableSize;
    protected final int maxMemoryKb;
    protected final Class<K> keyClass;
    protected final Class<V> valueClass;
    protected final boolean valuesAreFixedLength;
    protected final int fixedValueLength;

    public RunMapContext(int[] partitionMapping, int invocationId, int outputChunkSizeKb, int hashTableSize, int maxMemoryKb, Class<K> keyClass, Class<V> valueClass, boolean valuesAreFixedLength, int fixedValueLength) {
        this.partitionMapping = partitionMapping;
        this.invocationId = invocationId;
        this.outputChunkSizeKb = outputChunkSizeKb;
        this.hashTableSize = hashTableSize;
        this.maxMemoryKb = maxMemoryKb;
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        this.valuesAreFixedLength = valuesAreFixedLength;
        this.fixedValueLength = fixedValueLength;
    }

    public int[] getPartitionMapping() {
        return partitionMapping;
    }

    public int getInvocationId() {
        return invocationId;
    }

    public int getOutputChunkSizeKb() {
        return outputChunkSizeKb;
    }

    public int getHashTableSize() {
        return hashTableSize;
    }

    public Class<K> getKeyClass() {
        return keyClass;
    }

    public Class<V> getValueClass() {
        return valueClass;
    }

    public boolean getValuesAreFixedLength() {
        return valuesAreFixedLength;
    }

    public int getFixedValueLength() {
        return fixedValueLength;
    }

    public int getMaxMemoryKb() {

        return maxMemoryKb;

    }
}
