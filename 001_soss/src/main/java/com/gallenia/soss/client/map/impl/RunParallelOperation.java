/*
 * Runs a map-wide evaluation in parallel and combines the partial results into one value.
 * runInvoke packs the map's serializers, the operation and its serialized parameter into a
 * ParallelOperationParameters, then invokes ParallelOperationInvokable once through the grid. On
 * each host, eval builds a RunParallelOperation that queues the host's local partitions. Workers
 * on a shared thread pool drain that queue, run evalPartialKeySet for each partition and merge the
 * partial results in a MergeTree. The wrappers returned by the hosts are merged again through the
 * same merge logic. Each wrapper carries the parameters, because both merging and serialization
 * rebuild serializers from them.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.InvokeResult;
import com.gallenia.soss.client.ObjectNotSupportedException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.map.AvailabilityMode;
import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapFactory;
import com.gallenia.soss.client.map.NamedMapInvokable;
import com.gallenia.soss.client.map.NamedMapInvokableContext;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.pmi.MessagingHelper;
import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.client.util.MergeTree;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * One instance serves a single evaluation on one host, and the queue it holds is consumed by
 * several workers. Its state is the queue, the parameters, the operation and the deserialized
 * parameter object, which every worker reads.
 */
class RunParallelOperation<RESULT> {

    /**
     * A thread-safe queue shared by all workers. Each worker polls from it, so every local
     * partition is handed out exactly once, whichever worker is free.
     */
    private BlockingQueue<Integer> localPartitions = new LinkedBlockingQueue<Integer>();
    private ParallelOperationParameters operationParameters;
    private NamedMapInvokable namedMapInvokable;
    private Object invocationParameterObject;

    /**
     * The pool is static and shared by every evaluation in this JVM, sized to the processor count.
     * Its threads are daemons, so idle workers never keep the JVM alive.
     */
    private final static ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            thread.setName("ParallelOperationRunner: " + thread.getName());
            return thread;
        }
    });

    /**
     * The parameter bytes are decoded once here with the configured parameter serializer, and the
     * resulting object is shared by every partition evaluation and merge. Class-lookup and I/O
     * failures are both rethrown as InvokeException.
     */
    RunParallelOperation(ParallelOperationParameters operationParameters)  throws InvokeException {
        this.operationParameters = operationParameters;
        this.namedMapInvokable = operationParameters.namedMapInvokable;
        CustomSerializer paramSerializer = instantiate(operationParameters.paramSerializer);
        paramSerializer.setObjectClass(operationParameters.paramClass);
        try {
            this.invocationParameterObject = ObjectArray.deserialize(operationParameters.invocationParameter, paramSerializer);
        } catch (ClassNotFoundException e) {
            throw new InvokeException(e);
        } catch (IOException e) {
            throw new InvokeException(e);
        }
    }

    /**
     * The queue is filled before the tree starts, because workers stop as soon as poll returns
     * null. Each tree task runs runSlot, and doMerge folds one worker's result into another
     * through merge.
     */
    ResultWrapper<RESULT> runEvalForTheLocalPartitions() throws InterruptedException, ExecutionException{
        this.localPartitions.addAll(this.operationParameters.hostToPartitionsMapping.getLocalPartitions());

        // With 8 processors and 3 local partitions this gives 3 workers; with 2 processors and 40
        // partitions it gives 2 workers, each working through about 20 partitions.
        int numberOfWorkers = Math.min(Runtime.getRuntime().availableProcessors(), localPartitions.size());
        MergeTree<ResultWrapper<RESULT>> mergeTree = new MergeTree<ResultWrapper<RESULT>>(numberOfWorkers) {
            @Override
            public ResultWrapper<RESULT> runTask() throws Exception {
                return runSlot();
            }
            @Override
            public void doMerge(ResultWrapper<RESULT> to, ResultWrapper<RESULT> from) throws Exception {
                merge(to, from.result);
            }
        };
        ResultWrapper<RESULT> result = mergeTree.execute(executorService);
        // The parameters are attached so that the host-level merge and the result's serialization
        // can rebuild the operation and its serializers.
        result.parameters = this.operationParameters;
        return result;
    }

    /**
     * Evaluates partitions until the shared queue is empty and folds each partial result into one
     * wrapper. It builds its own serializers, map handle and reader, so nothing but the queue and
     * the operation is shared between workers.
     */
    ResultWrapper<RESULT> runSlot() throws InvokeException, IOException {
        ResultWrapper<RESULT> result = new ResultWrapper<RESULT>();
        CustomSerializer keySerializer = instantiate(operationParameters.keySerializer);
        keySerializer.setObjectClass(operationParameters.keyClass);
        CustomSerializer valueSerializer = instantiate(operationParameters.valueSerializer);
        valueSerializer.setObjectClass(operationParameters.valueClass);
        CustomSerializer paramSerializer = instantiate(operationParameters.paramSerializer);
        paramSerializer.setObjectClass(operationParameters.paramClass);


        AvailabilityMode availabilityMode = operationParameters.availabilityMode;
        SerializationMode serializationMode = operationParameters.serializationMode;

        NamedMap namedMap = NamedMapFactory.getMap(operationParameters.mapName, keySerializer, valueSerializer);
        namedMap.setAvailabilityMode(availabilityMode);
        namedMap.setSerializationMode(serializationMode);

        // The pool is obtained keyed by this class, with a count of 10 and a buffer size of 1 MiB.
        ChunkBufferPool bufferPool = ChunkBufferPoolFactory.createOrGetBufferPool(RunParallelOperation.class, 10, 1024 * 1024, false);

        ConcurrentMapReader mapReader = new ConcurrentMapReader(bufferPool, namedMap.getMapId(),
                                                                keySerializer, valueSerializer, namedMap.getSerializationMode());
        Integer partition;
        // The same reader is re-initialized for every partition. A fresh context is built for each
        // one, so the bulk loader a context creates belongs to that partition alone.
        while((partition = localPartitions.poll()) != null) {
            mapReader.initialize(partition);
            NamedMapInvokableContextImpl context = new NamedMapInvokableContextImpl(namedMap, mapReader);
            try {
                merge(result, (RESULT)namedMapInvokable.evalPartialKeySet(context, invocationParameterObject));
            } finally {
                // Closing in finally flushes any bulk updates made for this partition even when
                // evaluation throws, before the exception leaves the worker.
                context.close();
            }
        }

        return result;
    }

    /**
     * A null accumulator simply takes the incoming value, and a null incoming value is ignored.
     * For example, with null, then A, then null, then B, the result is merge(A, B). The
     * operation's merge is only called when both sides are non-null.
     */
    void merge(ResultWrapper<RESULT> to, RESULT from) throws InvokeException {
        if(to.result == null) {
            to.result = from;
        } else if(from != null) {
            to.result = (RESULT)this.namedMapInvokable.merge(to.result, from, invocationParameterObject);
        }
    }

    /**
     * Entry point run on each grid host. The invoked key is not used, because the partition list
     * travels inside the parameters.
     */
    public static class ParallelOperationInvokable<RESULT> implements Invokable<Integer, ParallelOperationParameters, ResultWrapper<RESULT>> {
        @Override
        public ResultWrapper<RESULT> eval(Integer toEval, ParallelOperationParameters param, EvalArgs<Integer> args) throws InvokeException, InterruptedException {
            RunParallelOperation<RESULT> runner = new RunParallelOperation<RESULT>(param);
            try {
                return runner.runEvalForTheLocalPartitions();
            } catch (ExecutionException e) {
                throw new InvokeException(e);
            }
        }

        @Override
        public ResultWrapper<RESULT> merge(ResultWrapper<RESULT> first, ResultWrapper<RESULT> second) throws InvokeException, InterruptedException {
            // The parameters come from a wrapper produced by eval. Without them the operation and
            // its merge cannot be reconstructed.
            if(first.parameters == null) {
                throw new InvokeException("Parameters not initialized");
            }
            RunParallelOperation<RESULT> runner = new RunParallelOperation<RESULT>(first.parameters);
            runner.merge(first, second.result);
            return first;
        }
    }

    /**
     * Caller-side driver. It takes a snapshot of the current host-to-partition mapping, ships
     * everything a host needs to rebuild serializers and the operation, and then checks the
     * combined outcome before unwrapping the single result.
     */
    public static <KEY, VALUE, PARAMETER, RESULT> RESULT runInvoke(NamedMap<KEY,VALUE> map, InvocationGrid grid,
                                                                   NamedMapInvokable<KEY, VALUE, PARAMETER, RESULT> operation, PARAMETER parameter, int timeoutSeconds) throws InvokeException {
        HostToPartitionsMapping hostToPartitionsMapping;
        try {
            hostToPartitionsMapping = HostToPartitionsMapping.getCurrent();
        } catch (StateServerException e) {
            throw new InvokeException("Map invocation failed", e);
        }

        ParallelOperationParameters parameters = new ParallelOperationParameters();
        parameters.hostToPartitionsMapping = hostToPartitionsMapping;
        // The parameter is sent as bytes and rebuilt on each host with a fresh instance of the
        // same serializer class. Serializers themselves travel only as classes.
        parameters.invocationParameter = ObjectArray.serialize(parameter, operation.getParameterCustomSerializer());
        parameters.keySerializer = map.getKeySerializer().getClass();
        parameters.keyClass = map.getKeySerializer().getObjectClass();
        parameters.valueSerializer = map.getValueSerializer().getClass();
        parameters.valueClass = map.getValueSerializer().getObjectClass();
        parameters.paramSerializer = operation.getParameterCustomSerializer().getClass();
        parameters.paramClass = operation.getParameterCustomSerializer().getObjectClass();
        parameters.resultSerializer = operation.getResultCustomSerializer().getClass();
        parameters.resultClass = operation.getResultCustomSerializer().getObjectClass();
        parameters.namedMapInvokable = operation;
        parameters.mapName = map.getMapName();
        parameters.serializationMode = map.getSerializationMode();
        parameters.availabilityMode = map.getAvailabilityMode();

        InvokeResult<ResultWrapper<RESULT>> mapInvokeResult;
        try {
            mapInvokeResult = MessagingHelper.invokeOnce(grid, ParallelOperationInvokable.class, parameters, timeoutSeconds);
        } catch (StateServerException e) {
            throw new InvokeException("Map invocation failed", e);
        }

        // Only the first reported error becomes the cause of the thrown exception.
        if(mapInvokeResult.getErrors() != null && mapInvokeResult.getErrors().size() > 0) {
            throw new InvokeException("Map invocation failed.", mapInvokeResult.getErrors().get(0));
        }

        int expectedNumberOfInvokes = hostToPartitionsMapping.getNumberOfHosts();
        // Every host in the snapshot must succeed. With 4 hosts and 3 successes the message
        // reports 1 failed host. A host count that changed after the snapshot also fails this
        // check.
        if(mapInvokeResult.getNumFailed() > 0 || mapInvokeResult.getNumSuccessful() != expectedNumberOfInvokes) {
            throw new InvokeException("Map invocation failed, number of failed hosts " + (expectedNumberOfInvokes - mapInvokeResult.getNumSuccessful()));
        }

        // A null combined wrapper is treated as failure. A non-null wrapper whose result is null
        // is still returned as null.
        if(mapInvokeResult.getResult() == null) {
            throw new InvokeException("Map invocation failed");
        }

        return mapInvokeResult.getResult().result;
    }

    /**
     * Uses the no-argument constructor, made accessible so that non-public serializer classes also
     * work. A null class yields null, and any reflective failure is wrapped in InvokeException.
     */
    public static <T> T instantiate(final Class<T> theClass) throws InvokeException {
        if (theClass == null) {
            return null;
        }
        try {
            final Constructor<T> constructor = theClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (final Exception e) {
            throw new InvokeException(e);
        }
    }

    /**
     * Cursor handed to the operation for one partition. Reads go through the shared reader,
     * updates go through a lazily created bulk loader, and removals go straight to the map.
     */
    static class NamedMapInvokableContextImpl<KEY, VALUE> extends NamedMapInvokableContext<KEY, VALUE> {

         NamedMap<KEY, VALUE> namedMap;
         BulkLoader<KEY,VALUE> bulkLoader;

         ConcurrentMapReader<KEY, VALUE> mapReader;

         NamedMapInvokableContextImpl(NamedMap<KEY, VALUE> namedMap, ConcurrentMapReader<KEY, VALUE> mapReader) {
             this.namedMap = namedMap;
             this.mapReader = mapReader;
         }

        @Override
        public KEY getKey() {
            return mapReader.getKey();
        }

        @Override
        public VALUE getValue() {
            return mapReader.getValue();
        }

        @Override
        public boolean next() throws InvokeException {
            try {
                return mapReader.readNext();
            } catch (IOException e) {
                throw new InvokeException(e);
            }
        }

        @Override
        public void updateCurrentValue(VALUE newValue) {
            // The loader is created on the first update only, so partitions that are just read
            // never open one.
            if (bulkLoader == null) {
                bulkLoader = namedMap.getBulkLoader();
            }
            bulkLoader.put(getKey(), newValue);
        }

        @Override
        public void removeCurrentKey() {
            // Removal is sent directly to the map rather than through the bulk loader, so it is
            // not batched with updates.
            namedMap.remove(getKey());
        }

        @Override
        public NamedMap<KEY, VALUE> getMap() {
            return namedMap;
        }

        /**
         * Must be called after each partition to flush buffered updates. Nothing happens if no
         * update was made.
         */
        public void close() throws InvokeException {
            if(bulkLoader != null) {
                try {
                    bulkLoader.close();
                } catch (IOException ex) {
                    throw new InvokeException(ex);
                }
            }
        }
    }

    /**
     * Travels to each host with the invocation. The serializer classes and object classes are
     * stored as pairs so that a fresh serializer can be built and bound anywhere.
     */
    static class ParallelOperationParameters implements Serializable {
        HostToPartitionsMapping hostToPartitionsMapping;
        NamedMapInvokable namedMapInvokable;
        byte[] invocationParameter;
        Class<? extends CustomSerializer> keySerializer;
        Class<? extends CustomSerializer> valueSerializer;
        Class<? extends CustomSerializer> paramSerializer;
        Class<? extends CustomSerializer> resultSerializer;
        AvailabilityMode availabilityMode;
        SerializationMode serializationMode;
        Class<?> keyClass;
        Class<?> valueClass;
        Class<?> paramClass;
        Class<?> resultClass;
        String mapName;
    }


    /**
     * Result holder whose result is written with the operation's own result serializer instead of
     * plain Java serialization.
     */
    static class ResultWrapper<RESULT> implements Serializable {
        ParallelOperationParameters parameters = null;
        RESULT result;

        /**
         * The parameters must be written first, because reading needs them to construct the result
         * serializer before the result can be decoded.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(parameters);
            try {
                getResultSerializer().serialize(out, result);
            } catch (ObjectNotSupportedException e) {
                throw new IOException(e);
            }
        }

        private void readObject(ObjectInputStream in) throws IOException {
            try {
                parameters = (ParallelOperationParameters) in.readObject();
                result = (RESULT) getResultSerializer().deserialize(in);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } catch (ObjectNotSupportedException e) {
                throw new IOException(e);
            }
        }

        /**
         * A new serializer is built on every call from the parameters already present. It fails if
         * the parameters have not been set or read yet.
         */
        private CustomSerializer getResultSerializer() throws IOException {
            try {
                CustomSerializer serializer = instantiate(parameters.resultSerializer);
                serializer.setObjectClass(parameters.resultClass);
                return serializer;
            } catch (InvokeException e) {
                throw new IOException(e.getCause());
            }
        }
    }
}
