package com.gallenia.soss.simplemr;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.InvokeResult;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.pmi.MessagingHelper;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.hserver.MapperResult;
import com.gallenia.soss.hserver.SimpleInvocationParameters;
import com.gallenia.soss.hserver.SimpleReduceInvokable;
import com.gallenia.soss.hserver.SimpleRunMapper;
import com.gallenia.soss.simplemr.impl.MapReduceConfiguration;
import com.gallenia.soss.simplemr.impl.NamedMapSplit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines a simple self-contained MapReduce job that reads <input key, input value> tuples from
 * a NamedMap, groups the data by mapper output key, and passes tuples to reducers.
 * <p>
 * Do not make any assumptions about ordering of keys or/and groups. MapReduce framework is using
 * hash-based grouping which will most like cause emitted keys to iterate in random order.
 * </p>
 * <p>
 * <b>It is advised that key and value objects are immutable.</b> Re-using emitted objects will cause
 * a hard to debug problems in case of a local execution. If the mutation of the same key happens concurrently,
 * that will lead to a race condition and the behavior of the job will be undefined.
 * </p>
 * <p>
 * User is expected to call the constructor with N-generics, similar to hadoop's MapReduce.Job class.
 * The constructor takes input/output maps, Mapper class, and Reducer class. The MapReduce
 * class contains the logic of reading input tuples <IK,IV>, grouping mapper emits (MK,MV) pairs by the key,
 * and passing each group to the reducer. Mappers and reducers are run on the invocation grid.
 * </p>
 * <p>
 * Optinal Combiner input defines an optional in-memory preliminary reducer used to decrease the amount of mapper output.
 * </p>
 */
public class MapReduce<IK, IV, MK, MV, OK, OV> {
    private MapReduceConfiguration<IK, IV, MK, MV, OK, OV> configuration;
   
    /**
     * Chosen from the OS name once at class load; run(grid, endTime) rejects any grid whose
     * library path is not exactly this string.
     */
    private static String SIMPLEMR_HSLIB;

    static {
        if(System.getProperty("os.name").startsWith("Windows"))
            SIMPLEMR_HSLIB = "SimpleMapReduce";
        else
            SIMPLEMR_HSLIB = "simple_map_reduce";
    }


    public MapReduce(NamedMap<IK, IV> inputMap,
                     NamedMap<OK, OV> outputMap,
                     Class<? extends com.gallenia.soss.simplemr.Mapper<IK, IV, MK, MV>> mapper,
                     Class<? extends Reducer<MK, MV, OK, OV>> reducer) {
        if (inputMap == null)
            throw new IllegalArgumentException("Input NamedMap cannot be null.");
        if (outputMap == null)
            throw new IllegalArgumentException("Output NamedMap cannot be null.");
        if (mapper == null)
            throw new IllegalArgumentException("Mapper cannot be null.");
        if (reducer == null)
            throw new IllegalArgumentException("Reducer cannot be null.");

        configuration = new MapReduceConfiguration<IK, IV, MK, MV, OK, OV>();
        // The app id names this job's intermediate objects; run clears them before the map step
        // and after the reduce step. The timestamp varies the hashed name between jobs created in
        // different milliseconds.
        configuration.setJobAppId(BitConverter.hashAppName("MapReduce_" + System.currentTimeMillis()));
        //
        // Input map:
        //
        configuration.setInputMapId(inputMap.getMapId());
        // Only the serializer class and its object class are recorded, not the serializer
        // instance; the object classes are later added to the invocation grid.
        configuration.setIkSerializer(inputMap.getKeySerializer().getClass());
        configuration.setIkClass(inputMap.getKeySerializer().getObjectClass());
        configuration.setIvSerializer(inputMap.getValueSerializer().getClass());
        configuration.setIvClass(inputMap.getValueSerializer().getObjectClass());
        configuration.setInputSerializationMode(inputMap.getSerializationMode());

        //
        // Output map:
        //
        configuration.setOutputMapId(outputMap.getMapId());
        configuration.setOutputMapName(outputMap.getMapName());
        configuration.setOkSerializer(outputMap.getKeySerializer().getClass());
        configuration.setOkClass(outputMap.getKeySerializer().getObjectClass());
        configuration.setOvSerializer(outputMap.getValueSerializer().getClass());
        configuration.setOvClass(outputMap.getValueSerializer().getObjectClass());
        configuration.setOutputSerializationMode(outputMap.getSerializationMode());
        configuration.setOutputAvailabilityMode(outputMap.getAvailabilityMode());
        //
        // Mapper / Reducer
        //
        configuration.setMapper(mapper);
        configuration.setReducer(reducer);
    }

    /**
     * Defines an optional Combiner. If this method is not called, no combine step will be executed.
     *
     * @param comb Combiner class.
     * @return Configuration builder instance with configured combiner.
     */
    public MapReduce withCombiner(Class<? extends Combiner<MK, MV>> comb) {
        configuration.setCombiner(comb);
        return this;
    }

    /**
     * Passes an arbitrary Java object to the SimpleMapReduce job. Each Mapper / Reducer / Combiner
     * will be able to access this object by calling context.getParameterObject() method.
     *
     * @param parameterObject An object to store.
     * @return Configuration builder instance with configured parameter object.
     */
    public MapReduce withParameterObject(Object parameterObject) {
        configuration.setParameterObject(parameterObject);
        // The class is kept so run can add it to the invocation grid; a null parameter object
        // throws NullPointerException here.
        configuration.setParameterObjectClass(parameterObject.getClass());
        return this;
    }

    /**
     * Specifies the custom serializer to be used to store intermediate keys.
     *
     * @param mapOutputKeySerializer Serializer instance.
     * @return Configuration builder instance with configured intermediate key serializer.
     */
    public MapReduce withIntermediateKeySerializer(CustomSerializer<MK> mapOutputKeySerializer) {
        // As with the maps, only the serializer's class and object class are kept.
        configuration.setMkSerializer(mapOutputKeySerializer.getClass());
        configuration.setMkClass(mapOutputKeySerializer.getObjectClass());
        return this;
    }

    /**
     * Specifies the custom serializer to be used to store intermediate values.
     *
     * @param mapOutputValueSerializer Serializer instance.
     * @return Configuration builder instance with configured intermediate value serializer.
     */
    public MapReduce withIntermediateValueSerializer(CustomSerializer<MV> mapOutputValueSerializer) {
        configuration.setMvSerializer(mapOutputValueSerializer.getClass());
        configuration.setMvClass(mapOutputValueSerializer.getObjectClass());
        return this;
    }

    /**
     * Kicks off the MapReduce job and waits for it to complete synchronously (blocks the calling thread).
     * An invocation grid containing the job classes is loaded for the run and unloaded afterwards.
     *
     * @param endTime Timeout set to run the MapReduce job.
     * @throws java.io.IOException If the job could not complete.
     */
    public void run(TimeSpan endTime) throws IOException {
        // prepare invocation grid
        try {
            // The grid name carries the current time in milliseconds; job classes are added so
            // grid hosts can load them.
            InvocationGridBuilder gridBuilder = new InvocationGridBuilder("SimpleMapReduce_" + System.currentTimeMillis())
                    .addClass(configuration.getMapper())
                    .addClass(configuration.getReducer());
           
            if (configuration.getCombiner() != null)
                gridBuilder.addClass(configuration.getCombiner());

            // Map key and value classes may be null; only non-null ones are added.
            if (configuration.getIkClass() != null)
                gridBuilder.addClass(configuration.getIkClass());
            if (configuration.getIvClass() != null)
                gridBuilder.addClass(configuration.getIvClass());

            if (configuration.getOkClass() != null)
                gridBuilder.addClass(configuration.getOkClass());
            if (configuration.getOvClass() != null)
                gridBuilder.addClass(configuration.getOvClass());
            if (configuration.getParameterObjectClass() != null)
                gridBuilder.addClass(configuration.getParameterObjectClass());
           
            gridBuilder.setLibraryPath(SIMPLEMR_HSLIB);
            // load all intermediate classes explicitly.
            Mapper mapperInstance = ((Mapper)configuration.getMapper().newInstance());
            // The mapper is created through its no-arg constructor just to ask which key and value
            // classes it emits; a null answer adds nothing.
            if(mapperInstance.getEmittedKeyClass() != null)
                gridBuilder.addClass(mapperInstance.getEmittedKeyClass());
            if(mapperInstance.getEmittedValueClass() != null)
                gridBuilder.addClass(mapperInstance.getEmittedValueClass());

            InvocationGrid grid = gridBuilder.load();

            try {
                run(grid, endTime);
            } finally {
                grid.unload();
            }
        } catch (Exception e) {
            // Every failure, including IOException from the grid run, is wrapped in a new
            // IOException.
            throw new IOException(e);
        }
    }

    /**
     * Kicks off the MapReduce job and waits for it to complete synchronously (blocks the calling thread).
     *
     * @param grid Invocation grid to use for invocation. Its library path must be set to the simple MapReduce library.
     * @param endTime Timeout set to run the MapReduce job.
     * @throws java.io.IOException If the job could not complete.
     */
    public void run(InvocationGrid grid, TimeSpan endTime) throws IOException {

        // check simple MR library.
        if(!SIMPLEMR_HSLIB.equals(grid.getLibraryPath()))
            throw new IllegalArgumentException("Invocation grids for simple MapReduce should have library path set to '"+
                SIMPLEMR_HSLIB + "'. Use the InvocationGridBuilder.sethServerLibraryPath(\""+SIMPLEMR_HSLIB+"\") method to set it.");

        // Cache local variables locally.
        int appId = configuration.getJobAppId();
        int nSplitsPerCore = configuration.getSplitsPerCore();

        long jobTimestamp = System.currentTimeMillis();
        // Clearing appId first removes objects left from an earlier run with the same id.
        try {
            // Clean up the job ID.
            DataAccessor.clearObjects(appId);
           
            // Print report and calculate splits count per server
            HostToPartitionsMapping hostsToPartitionsMap = HostToPartitionsMapping.getCurrent();
            List<InetAddress> hosts = new ArrayList<InetAddress>(hostsToPartitionsMap.getHosts());
            int nHosts = hosts.size();
            // The core count is the grid's maximum when a grid is given, else the local processor
            // count.
            int nCores = grid != null ? grid.getMaxNumberOfCores() : Runtime.getRuntime().availableProcessors();
            // Clamped to 1 so nHostSplits is not zero when a grid reports no cores.
            nCores = Math.max(nCores,1);
            int nHostSplits = nSplitsPerCore * nCores;
            int nPartitionSplits = 1;
            // Each host aims for nHostSplits splits, with one reduce task per split across all
            // hosts: 3 hosts, 2 splits per core and 4 cores give 8 splits per host and 24 reduce
            // tasks.
            int nReduceTasks = nHosts * nPartitionSplits * nHostSplits;
            // Finally, generate splits...
            Map<InetAddress, List<Integer>> splitsPerServer = new HashMap<InetAddress, List<Integer>>();
            List<NamedMapSplit> splits = new ArrayList<NamedMapSplit>();
            for (InetAddress host : hosts) {
                Set<Integer> partitionsPerHost = hostsToPartitionsMap.getPartitions(host);
                // Partitions are cut into consecutive groups of partitionsPerSplit: 100 partitions
                // and 8 host splits give 12 per split, so 8 splits of 12 and one of 4, nine in
                // all; 5 partitions give 5 splits of one.
                Iterator<Integer> pit = partitionsPerHost.iterator();
                // at least one partition per split, otherwise the loop below never ends
                int partitionsPerSplit = Math.max(partitionsPerHost.size() / nHostSplits, 1);
                ArrayList<Integer> splitsPerServerList = new ArrayList<Integer>();
                // populate splits
                while (pit.hasNext()) {
                    NamedMapSplit split = new NamedMapSplit();
                    // The server's list stores each split's index in the global splits list, taken
                    // before the split is added.
                    for(int i = 0; i < partitionsPerSplit && pit.hasNext(); i++)
                        split.addPartition(pit.next());
                    // map server->split
                    splitsPerServerList.add(splits.size());
                    // add split
                    splits.add(split);
                }
                // save splits
                splitsPerServer.put(host, splitsPerServerList);
            }
           
            // generate partition splits
            int[] partitionsToRunReduce = hostsToPartitionsMap.generateEvenItemDistribution(nReduceTasks);

            // Set before the invocation parameters are built, since those carry the configuration.
            // An empty partitionsToRunReduce skips the reduce step below.
            configuration.setNumberOfReduceTasks(nReduceTasks);

            // Prepare invocation parameters.
            SimpleInvocationParameters invocationParameters =
                  new SimpleInvocationParameters<>(null,
                                                   appId,
                                                   partitionsToRunReduce,
                                                   hostsToPartitionsMap,
                                                   nCores,
                                                   NamedMapSplit.class,
                                                   splits,
                                                   splitsPerServer,
                                                   false,
                                                   false,
                                                   "NMmapred",
                                                   configuration,
                                                   configuration.getOutputSerializationMode());
            StringBuilder splitsReport = new StringBuilder();
            splitsReport.append("Splits created:\n");
            for (InetAddress host : splitsPerServer.keySet()) {
                splitsReport.append("Host ");
                splitsReport.append(host);
                splitsReport.append(" has ");
                splitsReport.append(splitsPerServer.get(host).size());
                splitsReport.append(" splits.\n");
            }
            System.out.println(splitsReport.toString());
            System.out.println("Job initialization completed in " + (System.currentTimeMillis() - jobTimestamp) + " ms.");
            // Reset here, so the reduce timeout below counts from the start of the map step, not
            // from job initialization.
            jobTimestamp = System.currentTimeMillis();
            // Execute Mapper invocation
            InvokeResult result;
            try {
                result = MessagingHelper.invoke(grid, SimpleRunMapper.SimpleMapperInvokable.class, invocationParameters, endTime.getSeconds());
                // Only the first error is kept as the cause of the thrown exception.
                if(result.getErrors() != null && result.getErrors().size() > 0)
                    throw new IOException("Map invocation failed.", (Throwable) result.getErrors().get(0));
                System.out.println("Map invocation done in " + (System.currentTimeMillis() - jobTimestamp) + " ms.");
           
                MapperResult mapperResult = (MapperResult)result.getResult();
                if (mapperResult == null || result.getNumFailed() != 0)
                    throw new IOException("Mapper invocation failed. Num failed = " + result.getNumFailed());
                // The count of processed splits must equal the number of splits created, or the job
                // fails before reduce starts.
                if (mapperResult.getNumberOfSplitsProcessed() != splits.size())
                    throw new IOException("Number of splits does not match the number of invocations. Nsplits = " + splits.size() + ", Ninvokes =" + mapperResult.getNumberOfSplitsProcessed());
            } catch (IOException e) {
                // clean up container objects
                DataAccessor.clearObjects(appId);
                throw e;
            }

            // Execute Reducer invocation
            if(partitionsToRunReduce.length > 0) {
                long timeout;
                // Only the INFINITE_TIMEOUT instance itself counts as infinite, since it is
                // compared by reference.
                if(endTime != TimeSpan.INFINITE_TIMEOUT)
                {
                    // The reduce step gets what remains of endTime after the map step, with
                    // elapsed time truncated to whole seconds: 600 s with 130.9 s elapsed leaves
                    // 470 s. Zero or less fails at once.
                    long elapsedSeconds = (System.currentTimeMillis() - jobTimestamp) / 1000;
                    // find the remaining timeout until the end of the job.
                    timeout = endTime.getSeconds() - (int)elapsedSeconds;
                    if(timeout <= 0)
                        throw new IOException("MapReduce timed out");
                }
                else
                    timeout = TimeSpan.INFINITE_TIMEOUT.getSeconds();
               
                long reduceTimestamp = System.currentTimeMillis();
                // The remaining timeout is narrowed to int seconds for the invocation.
                result = MessagingHelper.invoke(grid, SimpleReduceInvokable.class, appId, (int)timeout);
                // Intermediate objects are cleared before the results are checked, so they are
                // removed even when the reduce reports failures.
                System.out.println("Reduce invocation done in " + (System.currentTimeMillis() - reduceTimestamp) + " ms.");
                // clean up container objects
                DataAccessor.clearObjects(appId);
                if(result.getErrors() != null && result.getErrors().size() > 0)
                    throw new IOException("Reduce invocation failed.", (Throwable) result.getErrors().get(0));
                // The result is expected to be an Integer count of reduced partitions and must
                // equal the number of reduce partitions.
                if (result.getNumFailed() != 0)
                    throw new IOException("Reduce invocation failed.");
                // check the number of reduced partitions
                if ((Integer)result.getResult() != partitionsToRunReduce.length)
                    throw new IOException("Not all partitions were reduced. Expected = " + partitionsToRunReduce.length + " Actual = " + result.getResult());
            }
        } catch(StateServerException e)
        {
            // Only StateServerException is wrapped here; other exceptions propagate unchanged.
            throw new IOException("ScaleOut hServer access error.", e);
        }
    }
}
