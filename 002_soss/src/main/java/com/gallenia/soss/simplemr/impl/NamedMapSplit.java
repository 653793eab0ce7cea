package com.gallenia.soss.simplemr.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * This class contains information on a split for a named map input.
 */
public class NamedMapSplit implements Serializable {

    /**
     * A set, so adding a partition twice keeps one entry. The getter returns this live set, not a
     * copy.
     */
    private Set<Integer> sossPartitions;

    public NamedMapSplit () {
        this.sossPartitions = new HashSet<Integer>();
    }

    public void addPartition(int partitionId) {
        this.sossPartitions.add(partitionId);
    }

    public Set<Integer> getSossPartitions() {
        return this.sossPartitions;
    }



}
