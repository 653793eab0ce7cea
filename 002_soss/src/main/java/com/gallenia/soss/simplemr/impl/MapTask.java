/*
 * Runs the map side of a job over grid data. The constructor reads the job configuration and the
 * mapper's emitted key and value classes. runSplit reads every entry in the split's partitions
 * through a ConcurrentMapReader and feeds each one to a fresh mapper whose emits go to the
 * accumulator. getCombiner wraps an optional client combiner, and getPartitioner builds a
 * partitioner that routes each map key to a reduce task on the host owning the key's hashed
 * partition. The hostToPartitionMapping array from the invocation parameters links reduce tasks to
 * partitions, and getPartitioner later reuses it.
 */
package com.gallenia.soss.simplemr.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ObjectNotSupportedException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.map.impl.ChunkBufferPool;
import com.gallenia.soss.client.map.impl.ChunkBufferPoolFactory;
import com.gallenia.soss.client.map.impl.ConcurrentMapReader;
import com.gallenia.soss.client.map.impl.DefaultSerializer;
import com.gallenia.soss.client.util.Hashing;
import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.hserver.MapOutputAccumulator;
import com.gallenia.soss.hserver.SimpleInvocationParameters;
import com.gallenia.soss.hserver.hadoop.MapperWrapper;
import com.gallenia.soss.hserver.hadoop.PartitionerWrapper;
import com.gallenia.soss.hserver.hadoop.ReducerWrapper;
import com.gallenia.soss.hserver.interop.RunMapContext;
import com.gallenia.soss.simplemr.Combiner;
import com.gallenia.soss.simplemr.Mapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MapTask implements MapperWrapper {

    /**
     * Cast from the invocation's job parameter, so any other parameter type fails here with
     * ClassCastException.
     */
    private MapReduceConfiguration configuration;
    private Class mapOutputKeyClass;
    private Class mapOutputValueClass;
    /**
     * Index is a reduce task and value is the partition it is tied to, as consumed by
     * setReducePartitionMapping.
     */
    private int[] hostToPartitionMapping;



    /**
     * One mapper is instantiated here only to read its emitted classes. Any failure, such as a
     * missing mapper class or constructor, becomes a RuntimeException.
     */
    public MapTask(SimpleInvocationParameters parameters) {
        this.configuration = (MapReduceConfiguration)parameters.getJobParameter();
        Class<? extends Mapper> mapperClass = null;
        Mapper<?,?,?,?> mapperInstance = null;
        try {
            // Get the class of this mapper
           mapperClass = configuration.getMapper();
           mapperInstance = mapperClass.newInstance();
           this.mapOutputKeyClass = mapperInstance.getEmittedKeyClass();
           this.mapOutputValueClass = mapperInstance.getEmittedValueClass();
           this.hostToPartitionMapping = parameters.getHadoopPartitionToSossRegionMapping();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Each call builds its own mapper, serializers and reader, then runs setup once, map once per
     * entry and cleanup once. If any step throws, cleanup is skipped and the exception is rethrown
     * as IOException.
     */
    public void runSplit(MapOutputAccumulator mapOutputAccumulator, Object splitInfo, int attemptCount) throws IOException, ClassNotFoundException, InterruptedException {
        try
        {
            Mapper mapperInstance = (Mapper) this.configuration.getMapper().newInstance();
            NamedMapSplit mapSplitInfo = (NamedMapSplit)splitInfo;
            // The key and value serializers must be told their object class before the reader
            // decodes entries with them.
            CustomSerializer<?> ikSerializer = (CustomSerializer<?>) configuration.getIkSerializer().newInstance();
            ikSerializer.setObjectClass(configuration.getIkClass());
            CustomSerializer<?> ivSerializer = (CustomSerializer<?>) configuration.getIvSerializer().newInstance();
            ivSerializer.setObjectClass(configuration.getIvClass());
            // The pool is requested under MapTask.class with the chunk size converted to bytes,
            // for example 128 KB becomes 131072.
            ChunkBufferPool chunkBufferPool = ChunkBufferPoolFactory.createOrGetBufferPool(MapTask.class, configuration.getChunksToReadAhead(), configuration.getTargetChunkSizeKb()*1024, configuration.isUseMemoryMappedFiles());
            ConcurrentMapReader cmapReader = new ConcurrentMapReader(chunkBufferPool,configuration.getInputMapId(),ikSerializer,ivSerializer, configuration.getInputSerializationMode());
            // Copies the split's partition set into an array for the reader; the order is whatever
            // the set's iterator yields.
            int[] pArray = new int[mapSplitInfo.getSossPartitions().size()];
            Iterator<Integer> it = mapSplitInfo.getSossPartitions().iterator();
            int j = 0;
            while (it.hasNext()) {
                pArray[j++] = it.next();
            }
            // The reader must be initialized with its partitions before readNext() is called.
            cmapReader.initialize(pArray);
            MapContext mapContext = new MapContext(mapOutputAccumulator, configuration);
            mapperInstance.setup(mapContext);
            while (cmapReader.readNext()) {
                mapperInstance.map(cmapReader.getKey(), cmapReader.getValue(), mapContext);
            }
            mapperInstance.cleanup (mapContext);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public Class getMapOutputKeyClass() {
        return mapOutputKeyClass;
    }

    public Class getMapOutputValueClass() {
       return this.mapOutputValueClass;
    }

    /**
     * Builds a new combiner per call and returns null when none is configured, which hasCombiner()
     * lets callers check first.
     */
    public ReducerWrapper getCombiner (MapOutputAccumulator mapOutputAccumulator, RunMapContext mapContext) throws IOException, ClassNotFoundException, InterruptedException {
        if (this.configuration.getCombiner() != null) {
            try {
                Combiner c = (Combiner) this.configuration.getCombiner().newInstance();
                return new CombinerWrapper(c,mapOutputAccumulator);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Each call builds a new partitioner, which takes the current host assignment and maps every
     * reduce task to a host.
     */
    public PartitionerWrapper getPartitioner() {
        int nrReducePartitions = this.configuration.getNumberOfReduceTasks();
        MapTaskPartitionWrapper pw = new MapTaskPartitionWrapper(nrReducePartitions);
        pw.setReducePartitionMapping(this.hostToPartitionMapping);

        return pw;
    }


    public boolean hasCombiner () {
        return this.configuration.getCombiner() != null;
    }

    /**
     * As an inner class, it reads the enclosing task's configuration for its key serializer and
     * reduce-task count.
     */
    private class MapTaskPartitionWrapper extends PartitionerWrapper {
        private CustomSerializer _keySerializer = null;
        HashMap<InetAddress, ArrayList<Integer>> hostToReducePartitions = null; //assigns reduce tasks to a given node address
        HostToPartitionsMapping hostToPartitionMapping = null; //assigns soss partitions to hosts
        public MapTaskPartitionWrapper(int numberOfPartitions) {
                super(numberOfPartitions);
                if (configuration != null) {
                        try {
                                // Keys are serialized with the configured output-key serializer
                                // before hashing.
                                _keySerializer = (CustomSerializer) configuration.getOkSerializer().newInstance();
                        } catch (Exception e) {
                                throw new RuntimeException(e);
                        }

                        if (_keySerializer == null) {
                                //Don't throw an exception here, the end-user might not use keys. If it turns out we need this later we'll get an exception then.
                                _keySerializer = new DefaultSerializer();
                        }
                }
                try {
                        // Every host gets an empty list up front, so setReducePartitionMapping and
                        // getPartition can look up any host in the mapping.
                        hostToPartitionMapping =  HostToPartitionsMapping.getCurrent();
                        hostToReducePartitions = new HashMap<InetAddress,ArrayList<Integer>>(numberOfPartitions);
                        for (InetAddress host : (Set<InetAddress>) (Set) hostToPartitionMapping.getHosts()) {
                                // The size is only an initial capacity, using integer division;
                                // for example, 8 reduce tasks over 3 hosts gives 2, and the lists
                                // still grow.
                                hostToReducePartitions.put(host,new ArrayList<Integer>(numberOfPartitions/hostToPartitionMapping.getNumberOfHosts()));
                        }
                } catch (StateServerException e) {
                        throw new RuntimeException(e);
                }
        }
        /**
         * This method associates hadoop reduce tasks with the hosts of soss partitions
         * @param regionForPartition - maps reduce task (index) to soss partition (value)
         */
        public void setReducePartitionMapping  (int[] regionForPartition) {
                //add each reduce task to the list of the host owning its soss partition
                for (int i = 0; i < regionForPartition.length; i++) {
                    // Reduce task i goes into the list of the host owning partition
                    // regionForPartition[i]. For example, {5, 900} puts task 0 under the host of
                    // partition 5 and task 1 under the host of partition 900.
                    InetAddress h = hostToPartitionMapping.getForPartition(regionForPartition[i]);
                    ArrayList<Integer> l = hostToReducePartitions.get(h);
                    l.add(i);
                    hostToReducePartitions.put(h,l);
                }
        }

        /**
         * Key serialized, then hash value is computed and mod'ed by 1024 to find the soss partition;
         * one of the reduce partitions on that partition's host is picked by the soss partition
         * @param key output key
         * @param value output value
         * @return return reduce partition
         */

        @Override
        public int getPartition(Object key, Object value) {
            // Example trace: if the key's bytes hash to 2050, the partition is 2. If that
            // partition's host holds reduce tasks [0, 3, 5], then 2 % 3 = 2 picks task 5. If the
            // list were empty with 4 reduce tasks, 2 % 4 = 2 picks task 2.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                this._keySerializer.serialize(bos,key);
            } catch (ObjectNotSupportedException e) {
                throw new RuntimeException("Cannot serialize key: ObjectNotSupported", e);
            } catch (IOException e) {
                throw new RuntimeException("Cannot serialize key: IOException", e);
            }

            // The hash is taken over the serialized bytes rather than hashCode(), so keys with
            // identical serialized forms always reach the same partition.
            long h= Hashing.getHash(bos.toByteArray());
            h = h % 1024;
            InetAddress addr = hostToPartitionMapping.getForPartition((int)h);
            ArrayList<Integer> l =  hostToReducePartitions.get(addr);
            // The pick follows the soss partition, so equal keys always reach the same reduce task.
            // A host with no reduce tasks falls back to any reduce task, picked the same way.
            if (l.isEmpty()) {
                return (int) (h % configuration.getNumberOfReduceTasks());
            }
            return l.get((int) (h % l.size()));
        }
    }




}
