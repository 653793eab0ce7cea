package com.gallenia.soss.hserver;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * Base of the reduce step invokables, which run one ReduceTask per local partition.
 */
public abstract class ReduceInvokable {

    /**
     * Reduces Hadoop partition hadoopPartition, stored in grid region sossPartition, with at most
     * as many tasks running at once as maxParallelTasks has permits.
     */
    public abstract static class ReduceTask implements Callable<Object> {
        protected final int appId;
        protected final int hadoopPartition;
        protected final int sossPartition;
        protected final Semaphore maxParallelTasks;

        protected ReduceTask(int appId, int hadoopPartition, int sossPartition, Semaphore maxParallelTasks) {
            this.appId = appId;
            this.hadoopPartition = hadoopPartition;
            this.sossPartition = sossPartition;
            this.maxParallelTasks = maxParallelTasks;
        }
    }
}
