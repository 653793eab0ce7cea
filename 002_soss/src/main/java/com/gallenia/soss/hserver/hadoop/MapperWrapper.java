package com.gallenia.soss.hserver.hadoop;

import com.gallenia.soss.hserver.MapOutputAccumulator;
import com.gallenia.soss.hserver.interop.RunMapContext;

import java.io.IOException;

/**
 * The map side of a job as the hServer runs it: maps one input split at a time into an
 * accumulator, and supplies the job's output classes, partitioner and combiner.
 */
public interface MapperWrapper<INKEY, INVALUE, OUTKEY, OUTVALUE> {
    void runSplit(MapOutputAccumulator<OUTKEY, OUTVALUE> mapOutputAccumulator, Object splitInfo, int splitIndex) throws IOException, ClassNotFoundException, InterruptedException;

    Class<OUTKEY> getMapOutputKeyClass();

    Class<OUTVALUE> getMapOutputValueClass();

    /**
     * Returns the job's combiner, which hands each combined value back through the
     * accumulator's saveCombineResult, or null if the job has none.
     */
    ReducerWrapper getCombiner(MapOutputAccumulator<OUTKEY, OUTVALUE> mapOutputAccumulator, RunMapContext<OUTKEY, OUTVALUE> mapContext) throws IOException, ClassNotFoundException, InterruptedException;

    PartitionerWrapper getPartitioner();

    boolean hasCombiner();
}
