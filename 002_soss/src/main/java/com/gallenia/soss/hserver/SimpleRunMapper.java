/*
 * Runs the map phase on one host. The constructor finds the input splits assigned to one of this
 * machine's network addresses, takes this invocation worker's share and decides how many parallel
 * slots to run. execute starts that many slots on the shared daemon thread pool; every slot pulls
 * split indexes from one common queue until it is empty, so faster slots take more splits, and
 * feeds mapper output into an accumulator chosen by whether a combiner and the single-result
 * optimisation are set. With a combiner the slot accumulators are merged into one, and with the
 * single-result optimisation its aggregate value is returned and the accumulator is kept in a
 * small per-invocation cache. SimpleMapperInvokable is the grid entry point, running one mapper
 * job at a time and merging results across hosts.
 */
package com.gallenia.soss.hserver;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.pmi.InvocationWorker;
import com.gallenia.soss.client.util.MergeTree;
import com.gallenia.soss.client.util.NetUtils;
import com.gallenia.soss.hserver.hadoop.MapperWrapper;
import com.gallenia.soss.hserver.interop.DataGridWriterParameters;
import com.gallenia.soss.simplemr.impl.MapReduceConfiguration;
import com.gallenia.soss.simplemr.impl.MapTask;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleRunMapper<INKEY, INVALUE, OUTKEY, OUTVALUE> {
    protected static Log _logger = LogFactory.getLog(SimpleRunMapper.class);
    private final MapReduceConfiguration<INKEY, INVALUE, ?, ?, OUTKEY, OUTVALUE> _configuration;
    /**
     * Split indexes still to be mapped; slots poll it concurrently, so each index is taken by
     * exactly one slot. Null when this worker has no splits.
     */
    private final ArrayBlockingQueue<Integer> splitIndexesForThisHost;
    /**
     * Number of parallel map slots; zero when there are no splits.
     */
    private int numberOfWorkers;

    private final int numberOfSplits;
    private final int invocationId;
    private final boolean isSingleResultOptimisation;
    private final RunHadoopMapContext<OUTKEY, OUTVALUE> runMapContext;
    private final MapperWrapper<INKEY, INVALUE, OUTKEY, OUTVALUE> mapperWrapper;
    private final List<?> inputSplitList;
    private final SimpleInvocationParameters invocationParameters;
    /**
     * Single-result accumulators keyed by invocation id. removeEldestEntry drops the earliest
     * inserted entry once an eleventh is added, so at most 10 are held, and the synchronized
     * wrapper guards access from concurrent invocations.
     */
    static final Map<Integer, SingleKeyMapOutputAccumulator> combinerCacheByInvocationId = Collections.synchronizedMap(new LinkedHashMap<Integer, SingleKeyMapOutputAccumulator>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry entry) {
            return super.size() > 10;
        }
    });

    /**
     * Fixed pool with one thread per available processor, shared by the map slots here and the
     * reduce tasks in SimpleReduceInvokable; its daemon threads do not keep the JVM alive.
     */
    static final ExecutorService taskExecutor =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    thread.setDaemon(true);
                    thread.setName("Map/Reduce executor: " + thread.getName());
                    return thread;
                }
            });

    public SimpleRunMapper(SimpleInvocationParameters invocationParameters)
            throws IOException, ClassNotFoundException, NoSuchMethodException {
        _logger.debug("Starting mapper. Parameters: " + invocationParameters);

        this.invocationParameters = invocationParameters;
        MapReduceConfiguration conf = (MapReduceConfiguration) invocationParameters.getJobParameter();
        this.mapperWrapper = new MapTask(invocationParameters);

        this.invocationId = invocationParameters.getAppId();
        this._configuration = conf;

        // Output chunk size, hash table size and temporary memory limit are read from hserver
        // settings with a null configuration.
        this.runMapContext = new RunHadoopMapContext<OUTKEY, OUTVALUE>(invocationParameters.getHadoopPartitionToSossRegionMapping(),
                invocationParameters.getAppId(),
                (Integer) HServerParameters.getSetting("mapred.hserver.setting.map.outputchunksizekb", null),
                (Integer) HServerParameters.getSetting("mapred.hserver.setting.map.hashtablesize", null),
                (Integer) HServerParameters.getSetting("mapred.hserver.setting.map.maxtempmemorykb", null),
                mapperWrapper.getMapOutputKeyClass(),
                mapperWrapper.getMapOutputValueClass(), false, 0, mapperWrapper, mapperWrapper.getPartitioner(), null);


        this.isSingleResultOptimisation = invocationParameters.isSingleResultOptimisation();

        this.inputSplitList = invocationParameters.getInputSplits();

        List<Integer> splitIndexesForThisHost = null;
        // Uses the split list of the first local address that has an assignment; if no address has
        // one, the variable stays null and this host maps nothing.
        for (InetAddress address : (Set<InetAddress>) (Set) NetUtils.getLocalInterfaces()) {
            splitIndexesForThisHost = (List<Integer>) invocationParameters.getInputSplitAssignment().get(address);
            if (splitIndexesForThisHost == null) continue;
            if (InvocationWorker.getNumberOfWorkers() > 1) {
                int numberOfSplits = splitIndexesForThisHost.size();
                // Same slicing as the reduce side: with 5 splits and 2 workers each takes 3, so
                // worker 0 maps [0,3) and worker 1 maps [3,5).
                int numberOfSplitsPerWorker = Math.max(1, (((numberOfSplits / InvocationWorker.getNumberOfWorkers())) + 1));
                int start = numberOfSplitsPerWorker * InvocationWorker.getIgWorkerIndex();
                if (start < numberOfSplits) {
                    splitIndexesForThisHost = splitIndexesForThisHost.subList(start, Math.min(numberOfSplits, start + numberOfSplitsPerWorker));
                } else {
                    splitIndexesForThisHost = Collections.emptyList();
                }
                _logger.warn("Split list to process:" + splitIndexesForThisHost + ", ;" +
                        numberOfSplits + "," + numberOfSplitsPerWorker + "," + start);
            }
            break;
        }
        if (splitIndexesForThisHost == null || splitIndexesForThisHost.size() <= 0) {
            this.numberOfSplits = 0;
            this.splitIndexesForThisHost = null;
            this.numberOfWorkers = 0;
        } else {
            this.numberOfSplits = splitIndexesForThisHost.size();
            // Queue capacity equals the split count, so addAll always fits.
            this.splitIndexesForThisHost = new ArrayBlockingQueue<Integer>(this.numberOfSplits);
            this.splitIndexesForThisHost.addAll(splitIndexesForThisHost);
            // Slots are the node's slot count limited by the split count and the processor count,
            // with a minimum of 1. For example, 7 splits, 4 slots per node and 8 processors give 4
            // slots, cut to 2 if maxslots below is 2.
            this.numberOfWorkers = Math.max(1, Math.min(invocationParameters.getNumberOfSlotsPerNode(), this.splitIndexesForThisHost.size()));
            if (Runtime.getRuntime().availableProcessors() < this.numberOfWorkers) {
                this.numberOfWorkers = Runtime.getRuntime().availableProcessors();
            }
        }

        // A positive maxslots caps the slots further; zero or less leaves them unchanged.
        int maxSlots = (Integer) HServerParameters.getSetting("mapred.hserver.maxslots", null);
        if (maxSlots > 0 && this.numberOfWorkers > maxSlots) {
            this.numberOfWorkers = maxSlots;
        }
    }

    @SuppressWarnings("unchecked")
    private MapperResult<OUTVALUE> execute() throws InterruptedException, ExecutionException, IOException {
        long start = System.currentTimeMillis();

        // Nothing to map: returns a result with no combiner value and zero splits.
        if (this.numberOfSplits == 0) {
            return new MapperResult<OUTVALUE>(invocationId, null, null, 0, System.currentTimeMillis() - start);
        }

        Object combinerResult = null;
        if (mapperWrapper.hasCombiner()) {
            // The MergeTree is sized by the slot count. Each task runs runSlot on taskExecutor,
            // and doMerge folds one slot's combined key-values into another, yielding one
            // accumulator that is closed below.
            final WrappingMapOutputAccumulator<OUTKEY, OUTVALUE> combinerResultAccumulator =
                    new MergeTree<WrappingMapOutputAccumulator<OUTKEY, OUTVALUE>>(this.numberOfWorkers) {
                        @Override
                        public WrappingMapOutputAccumulator<OUTKEY, OUTVALUE> runTask() throws Exception {
                            return (WrappingMapOutputAccumulator<OUTKEY, OUTVALUE>) runSlot();
                        }

                        @Override
                        public void doMerge(WrappingMapOutputAccumulator<OUTKEY, OUTVALUE> result1, WrappingMapOutputAccumulator<OUTKEY, OUTVALUE> result2)
                                throws Exception {
                            result1.mergeInKeyValuesFromAnotherCombiner(result2);
                        }
                    }.execute(taskExecutor);
            combinerResultAccumulator.close();

            // The cast relies on runSlot having built a SingleKeyMapOutputAccumulator whenever
            // this optimisation is on. The aggregate is returned in the result and the accumulator
            // is cached under invocationId.
            if (isSingleResultOptimisation) {
                SingleKeyMapOutputAccumulator combinerOutputAccumulator = (SingleKeyMapOutputAccumulator) combinerResultAccumulator;
                combinerResult = combinerOutputAccumulator.getAggregateValue();
                combinerCacheByInvocationId.put(invocationId, combinerOutputAccumulator);
            }
        } else {
            // Without a combiner the slots run independently. get() waits for each one and
            // rethrows a slot failure as ExecutionException, and each accumulator is closed only
            // after its slot returns. A single-result job with no combiner fails here, because
            // runSlot throws.
            List<Future<MapOutputAccumulator>> mapperThreads = new LinkedList<Future<MapOutputAccumulator>>();
            int i = 0;
            while (i < this.numberOfWorkers) {
                mapperThreads.add(taskExecutor.submit(new Callable<MapOutputAccumulator>() {
                    @Override
                    public MapOutputAccumulator call() throws Exception {
                        return runSlot();
                    }
                }));
                ++i;
            }
            for (Future<MapOutputAccumulator> workerResult : mapperThreads) {
                workerResult.get().close();
            }
        }

        // The value class is sent only along with a combiner value; numberOfSplits is the count
        // this worker handled.
        return new MapperResult<OUTVALUE>(invocationId, combinerResult, combinerResult != null ? runMapContext.getValueClass() : null, numberOfSplits,
                System.currentTimeMillis() - start);
    }

    /**
     * Builds one slot's accumulator and maps splits until the shared queue is empty; poll does not
     * block, so the loop ends as soon as no split is left.
     */
    private MapOutputAccumulator<OUTKEY, OUTVALUE> runSlot() throws Exception {
        MapOutputAccumulator<OUTKEY, OUTVALUE> combinerOutputAccumulator;
        // Init the main key and value custom serializers
        CustomSerializer serializer =
                (CustomSerializer) _configuration.getMkSerializer().newInstance();
        serializer.setObjectClass(_configuration.getMkClass());

        CustomSerializer valueSerializer =
                (CustomSerializer) _configuration.getMvSerializer().newInstance();
        valueSerializer.setObjectClass(_configuration.getMvClass());

        // Accumulator choice: single-key for the single-result optimisation, which requires a
        // combiner; incremental when there is a combiner; passthrough otherwise.
        if (isSingleResultOptimisation) {
            if (!mapperWrapper.hasCombiner())
                throw new IOException("Single result optimisation requires specifying a combiner.");
            combinerOutputAccumulator = new SingleKeyMapOutputAccumulator(runMapContext);
        } else if (mapperWrapper.hasCombiner()) {
            DataGridWriterParameters params;
            try {
                params = new DataGridWriterParameters(
                        -1,
                        runMapContext.getInvocationId(),
                        false,
                        new WritableSerializerDeserializer(runMapContext.getKeyClass(), serializer),
                        new WritableSerializerDeserializer(runMapContext.getValueClass(), valueSerializer),
                        _configuration.getOutputSerializationMode(),
                        runMapContext,
                        -1);
                combinerOutputAccumulator = new IncrementalMapOutputAccumulator(params);
                // If there is no combiner, and the single-result optimisation is turned off then use a passthrough accumulator, which will write
                // key-value pairs and add them to the hashtables directly.
            } catch (NoSuchMethodException e) {
                throw new IOException("Cannot instantiate the combiner", e);
            }

        } else {
            DataGridWriterParameters params = new DataGridWriterParameters(
                    -1,
                    runMapContext.getInvocationId(),
                    false,
                    new WritableSerializerDeserializer(runMapContext.getKeyClass(), serializer),
                    new WritableSerializerDeserializer(runMapContext.getValueClass(), valueSerializer),
                    _configuration.getOutputSerializationMode(),
                    runMapContext,
                    -1);
            combinerOutputAccumulator = new PassthruMapOutputAccumulator(params);
        }
        Integer nextSplit;
        // Each polled index is mapped once, using the input split at that position in
        // inputSplitList.
        while ((nextSplit = this.splitIndexesForThisHost.poll()) != null) {
            mapperWrapper.runSplit(combinerOutputAccumulator,
                    this.inputSplitList.get(nextSplit), nextSplit);
        }
        return combinerOutputAccumulator;
    }

    public static class SimpleMapperInvokable implements Invokable<Integer, SimpleInvocationParameters, MapperResult> {
        /**
         * Static lock shared by every instance in this class loader, so only one mapper job is
         * built and run at a time.
         */
        protected static final Object _jobLock = new Object();
        @Override
        public MapperResult eval(Integer integer, SimpleInvocationParameters invocationParameters, EvalArgs<Integer> evalArgs) throws InvokeException, InterruptedException {
            try {
                synchronized (_jobLock) {
                    // Construction and execution both run under the lock, and any exception from
                    // either becomes an InvokeException.
                    SimpleRunMapper simpleRunMapper = new SimpleRunMapper(invocationParameters);
                    return simpleRunMapper.execute();
                }
            } catch (Exception e) {
                throw new InvokeException("Exception occurred while running mapper task", e);
            }
        }

        @Override
        public MapperResult merge(MapperResult mapperResult, MapperResult mapperResult1) throws InvokeException, InterruptedException {
            try {
                // Combines per-host results through MapperResult.mergeWithOther; an IOException
                // there becomes an InvokeException.
                return mapperResult.mergeWithOther(mapperResult1);
            } catch (IOException e) {
                throw new InvokeException("Cannot merge results.", e);
            }
        }
    }
}
