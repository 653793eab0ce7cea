/*
 * Runs the reduce phase on one host for a job whose parameters are cached under appId. It picks
 * the Hadoop partitions whose mapped grid region is local, narrows them to this invocation
 * worker's slice, and runs one SimpleReduceTask per partition on the shared map/reduce executor.
 * All tasks write through one BulkLoader on the output NamedMap, and a semaphore limits how many
 * reducers run at once. eval returns the number of partitions reduced here, and merge adds those
 * counts across hosts.
 */
package com.gallenia.soss.hserver;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapFactory;
import com.gallenia.soss.client.pmi.InvocationWorker;
import com.gallenia.soss.hserver.hadoop.ReducerWrapper;
import com.gallenia.soss.simplemr.impl.MapReduceConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class SimpleReduceInvokable extends ReduceInvokable implements Invokable<Integer, Integer, Integer> {

    @Override
    public Integer eval(Integer noop, Integer appId, EvalArgs<Integer> evalArgs) throws InvokeException, InterruptedException {
        SimpleInvocationParameters params = null;
        try {
            params = SimpleInvocationParameters.retrieveFromCache(appId);
        } catch (IOException e) {
            throw new InvokeException("Cannot retrieve parameters for reduce.", e);
        }
        // With no local regions this host has nothing to reduce and reports a count of zero.
        Set<Integer> localHosts = params.getHostToRegionsMapping().getLocalPartitions();
        if (localHosts == null) {
            return 0;
        }
        int[] partitionMapping = params.getHadoopPartitionToSossRegionMapping();
        // Keeps index s when the region it maps to is local; for example, mapping {3,5,3} with
        // local regions {3} yields partitions [0,2].
        List<Integer> partitions = new ArrayList<Integer>();
        for (int s = 0; s < partitionMapping.length; s++) {
            if (localHosts.contains(partitionMapping[s])) {
                partitions.add(s);
            }
        }
        MapReduceConfiguration conf = (MapReduceConfiguration) params.getJobParameter();

        Object ok = null;
        CustomSerializer serializer = null;
        try {
            // Output key and value serializers are fresh instances of the configured classes, so
            // each needs an accessible no-arg constructor; otherwise eval fails with
            // InvokeException.
            serializer = (CustomSerializer) conf.getOkSerializer().newInstance();
        } catch (InstantiationException e) {
            throw new InvokeException(e);
        } catch (IllegalAccessException e) {
            throw new InvokeException(e);
        }
        serializer.setObjectClass(conf.getOkClass());

        Object ov = null;
        CustomSerializer serializer2 = null;
        try {
            serializer2 = (CustomSerializer) conf.getOvSerializer().newInstance();
        } catch (InstantiationException e) {
            throw new InvokeException(e);
        } catch (IllegalAccessException e) {
            throw new InvokeException(e);
        }
        serializer2.setObjectClass(conf.getOvClass());

        NamedMap nm = NamedMapFactory.getMap(conf.getOutputMapName(), serializer, serializer2);
        nm.setAvailabilityMode(conf.getOutputAvailabilityMode());
        nm.setSerializationMode(conf.getOutputSerializationMode());
        BulkLoader loader = nm.getBulkLoader();


        // With several invocation workers per host, each worker takes its own slice of the local partitions
        if (InvocationWorker.getNumberOfWorkers() > 1) {
            // Sorting first gives every worker on the host the same order, so their slices do not
            // overlap.
            Collections.sort(partitions);
            int numberOfSplits = partitions.size();
            // Each worker takes n/workers+1 partitions, so no partition is left out. With 10
            // partitions and 4 workers each takes 3, giving workers 0 to 3 the ranges [0,3),
            // [3,6), [6,9) and [9,10). With 3 partitions and 4 workers, worker 3 starts at 3 and
            // gets none.
            int numberOfPartitionPerWorker = Math.max(1, (((numberOfSplits / InvocationWorker.getNumberOfWorkers())) + 1));
            int start = numberOfPartitionPerWorker * InvocationWorker.getIgWorkerIndex();
            if (start < numberOfSplits) {
                partitions = partitions.subList(start, Math.min(numberOfSplits, start + numberOfPartitionPerWorker));
            } else {
                partitions = Collections.emptyList();
            }
        }

        Set<Future> runningTasks = new HashSet<Future>();

        int slots = 0;
        if (!params.isSimpleMapReduce()) {
            slots = (Integer) HServerParameters.getSetting("mapred.hserver.maxslots", params.getConfiguration());
        }

        // mapred.hserver.maxslots applies only to non-simple jobs, and zero or less falls back to
        // the processor count. The permit count limits concurrent runReducer calls, separately
        // from the executor's own thread count.
        Semaphore maxParallelTasks = new Semaphore(slots > 0 ? slots : Runtime.getRuntime().availableProcessors());
        for (Integer hadoopPartition : partitions) {
            int sossRegion = partitionMapping[hadoopPartition.intValue()];
            runningTasks.add(SimpleRunMapper.taskExecutor.submit(new SimpleReduceTask(appId, hadoopPartition, sossRegion, maxParallelTasks, loader)));
        }
        // All tasks must finish before the loader is closed, because every task writes through it;
        // the first failure found aborts eval with InvokeException.
        for (Future task : runningTasks) {
            try {
                task.get();
            } catch (Exception e) {
                throw new InvokeException("Reduce task failed", e);
            }
        }
        try {
            loader.close();
        } catch (IOException e) {
            throw new InvokeException(e);
        }

        // Equals the number of partitions this worker reduced.
        return runningTasks.size();
    }

    @Override
    public Integer merge(Integer integer, Integer integer1) throws InvokeException, InterruptedException {
        return integer + integer1;
    }

    /**
     * Reduces one partition: it fetches the cached parameters again by appId and sends its output
     * to the loader shared by all tasks of this eval.
     */
    private class SimpleReduceTask extends ReduceInvokable.ReduceTask {
        protected Log _logger = LogFactory.getLog(ReduceInvokable.class);
        BulkLoader _loader;

        protected SimpleReduceTask(int appId, int hadoopPartition, int sossPartition, Semaphore maxParallelTasks, BulkLoader loader) {
            super(appId, hadoopPartition, sossPartition, maxParallelTasks);
            this._loader = loader;
        }

        @Override
        public Object call() throws Exception {
            SimpleInvocationParameters parameters = SimpleInvocationParameters.retrieveFromCache(this.appId);
            parameters.isSortingEnabled();

            // The reducer is given the grid region rather than the Hadoop partition number,
            // together with the shared loader.
            ReducerWrapper rw = new com.gallenia.soss.simplemr.impl.ReducerTask(parameters, sossPartition, this._loader);
            // The permit is taken only after the reducer is built and is released in finally, so a
            // failing reducer still frees its slot.
            this.maxParallelTasks.acquire();
            try {
                rw.runReducer();
            } finally {
                this.maxParallelTasks.release();
            }
            return null;
        }
    }
}
