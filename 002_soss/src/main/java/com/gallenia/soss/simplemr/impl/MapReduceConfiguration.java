/*
 * Holds a job's settings and is passed to tasks as the serializable job parameter: the mapper,
 * reducer and optional combiner classes, map ids, reduce-task count, chunk-reader tuning, and
 * serializer and object classes for each key and value stage. MapTask and ReducerTask read it to
 * instantiate client classes and build their readers. The map key and value getters fill unset
 * fields lazily: the serializer defaults to DefaultSerializer and the class comes from a fresh
 * mapper instance. For that reason, setMapper must come before those getters unless the classes
 * were set explicitly.
 */
package com.gallenia.soss.simplemr.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.map.AvailabilityMode;
import com.gallenia.soss.client.map.impl.DefaultSerializer;
import com.gallenia.soss.client.util.SerializationMode;
import com.gallenia.soss.simplemr.Combiner;
import com.gallenia.soss.simplemr.Mapper;
import com.gallenia.soss.simplemr.Reducer;

import java.io.Serializable;

/**
 * Class used to configure job execution.  Contains pointers to client-defined mapper
 * reducer and combiner, (optional), along with the class definitions to enable serialization
 */


public class MapReduceConfiguration<IK,IV,MK,MV,OK,OV> implements Serializable {
    /**
     * These are Class objects, not instances, and tasks call newInstance() on them, so each class
     * needs an accessible no-argument constructor.
     */
    private Class<? extends Mapper<IK,IV,MK,MV>> mapper;
    private Class<? extends Reducer<MK,MV,OK,OV>> reducer;
    /**
     * Null means the job has no combiner; MapTask.hasCombiner() and getCombiner() both test this.
     */
    private Class<? extends Combiner<MK,MV>> combiner;

    /**
     * inputMapId selects the map that MapTask's ConcurrentMapReader reads, and jobAppId is passed
     * to the reducer's grid reader.
     */
    private int inputMapId,outputMapId,jobAppId;
    private String outputMapName;
    /**
     * MapTask's partitioner sizes its per-host lists from this and uses it as a divisor when a
     * host has no reduce tasks, so zero there throws ArithmeticException.
     */
    private int numberOfReduceTasks;

    //Following parametres are to support concurrentMapReaders and writers.
    private int splitsPerCore = 1;
    /**
     * Given in kilobytes; readers multiply by 1024, so the default of 128 gives 131072-byte
     * chunks.
     */
    private int targetChunkSizeKb = 128;
    /**
     * Passed both to the chunk buffer pool in MapTask and to the reducer's grid reader.
     */
    private int chunksToReadAhead = 100;
    /**
     * Has a getter but no setter, so every job uses 100000; ReducerTask passes it to its grid
     * reader.
     */
    private int chunkReadTimeout = 100000;
    /**
     * Forwarded to ChunkBufferPoolFactory when MapTask builds its buffer pool.
     */
    private boolean useMemoryMappedFiles = false;

    /** Serialization properties for input key */
    private Class<? extends CustomSerializer> ikSerializer;
    /**
     * Handed to the input key serializer through setObjectClass before the split is read.
     */
    private Class ikClass;

    /** Serialization properties for input value */
    private Class<? extends CustomSerializer> ivSerializer;
    private Class ivClass;

   /** Serialization properties for map key */
    private Class<? extends CustomSerializer> mkSerializer;
    /**
     * Left null unless set, so getMkClass can derive it from the mapper.
     */
    private Class mkClass;

    /** Serialization properties for map value */
    private Class<? extends CustomSerializer> mvSerializer;
    /**
     * Left null unless set, so getMvClass can derive it from the mapper.
     */
    private Class mvClass;

   /** Serialization properties for output key */
    private Class<? extends CustomSerializer> okSerializer;
    private Class okClass;

    /** Serialization properties for output value */
    private Class<? extends CustomSerializer> ovSerializer;
    private Class ovClass;

    /** Client parameter object and class*/
    private Object parameterObject;
    private Class parameterObjectClass;

    /**
     * Passed to MapTask's ConcurrentMapReader when it decodes input entries.
     */
    private SerializationMode inputSerializationMode;

    /**
     * ReducerTask passes this output mode to the grid reader that reads the intermediate map
     * output.
     */
    private SerializationMode outputSerializationMode;
    private AvailabilityMode outputAvailabilityMode;


    public Class<? extends Mapper<IK, IV, MK, MV>> getMapper() {
        return mapper;
    }

    public void setMapper(Class<? extends Mapper<IK, IV, MK, MV>> mapper) {
        this.mapper = mapper;
    }

    public Class<? extends Reducer<MK, MV, OK, OV>> getReducer() {
        return reducer;
    }

    public void setReducer(Class<? extends Reducer<MK, MV, OK, OV>> reducer) {
        this.reducer = reducer;
    }

    public Class<? extends Combiner<MK, MV>> getCombiner() {
        return combiner;
    }

    public void setCombiner(Class<? extends Combiner<MK, MV>> combiner) {
        this.combiner = combiner;
    }

    public int getJobAppId() {
        return jobAppId;
    }

    public void setJobAppId(int jobAppId) {
        this.jobAppId = jobAppId;
    }

    public int getSplitsPerCore() {
        return splitsPerCore;
    }

    public void setSplitsPerCore(int splitsPerCore) {
        this.splitsPerCore = splitsPerCore;
    }

    public int getTargetChunkSizeKb() {
        return targetChunkSizeKb;
    }

    public void setTargetChunkSizeKb(int targetChunkSizeKb) {
        this.targetChunkSizeKb = targetChunkSizeKb;
    }

    public int getChunksToReadAhead() {
        return chunksToReadAhead;
    }

    public void setChunksToReadAhead(int chunksToReadAhead) {
        this.chunksToReadAhead = chunksToReadAhead;
    }

    public boolean isUseMemoryMappedFiles() {
        return useMemoryMappedFiles;
    }

    public void setUseMemoryMappedFiles(boolean useMemoryMappedFiles) {
        this.useMemoryMappedFiles = useMemoryMappedFiles;
    }

    public int getInputMapId() {
        return inputMapId;
    }

    public void setInputMapId(int inputMapId) {
        this.inputMapId = inputMapId;
    }

    public int getOutputMapId() {
        return outputMapId;
    }

    public void setOutputMapId(int outputMapId) {
        this.outputMapId = outputMapId;
    }

    public int getNumberOfReduceTasks() {
        return numberOfReduceTasks;
    }

    public void setNumberOfReduceTasks(int numberOfReduceTasks) {
        this.numberOfReduceTasks = numberOfReduceTasks;
    }

    public String getOutputMapName() {
        return outputMapName;
    }

    public void setOutputMapName(String outputMapName) {
        this.outputMapName = outputMapName;
    }

    public Class<? extends CustomSerializer> getIkSerializer() {
        return ikSerializer;
    }

    public void setIkSerializer(Class<? extends CustomSerializer> ikSerializer) {
        this.ikSerializer = ikSerializer;
    }

    public Class getIkClass() {
        return ikClass;
    }

    public void setIkClass(Class ikClass) {
        this.ikClass = ikClass;
    }

    public Class<? extends CustomSerializer> getIvSerializer() {
        return ivSerializer;
    }

    public void setIvSerializer(Class<? extends CustomSerializer> ivSerializer) {
        this.ivSerializer = ivSerializer;
    }

    public Class getIvClass() {
        return ivClass;
    }

    public void setIvClass(Class ivClass) {
        this.ivClass = ivClass;
    }

    public Class<? extends CustomSerializer> getOkSerializer() {
        return okSerializer;
    }

    public void setOkSerializer(Class<? extends CustomSerializer> okSerializer) {
        this.okSerializer = okSerializer;
    }

    public Class getOkClass() {
        return okClass;
    }

    public void setOkClass(Class okClass) {
        this.okClass = okClass;
    }

    public Class<? extends CustomSerializer> getOvSerializer() {
        return ovSerializer;
    }

    public void setOvSerializer(Class<? extends CustomSerializer> ovSerializer) {
        this.ovSerializer = ovSerializer;
    }

    public Class getOvClass() {
        return ovClass;
    }

    public void setOvClass(Class ovClass) {
        this.ovClass = ovClass;
    }

    /**
     * The getter writes the default into the field. After the first call it returns that stored
     * value, until setMkSerializer replaces it.
     */
    public Class<? extends CustomSerializer> getMkSerializer() {
        if (this.mkSerializer == null) { //if not explicitly set, use the default serializer
            this.mkSerializer = (Class<? extends CustomSerializer>)DefaultSerializer.class;
        }
        return mkSerializer;
    }

    public void setMkSerializer(Class<? extends CustomSerializer> mkSerializer) {
        this.mkSerializer = mkSerializer;
    }

    /**
     * On first use, it creates a mapper instance and caches its emitted key class, so later calls
     * skip the instantiation. With no mapper set, the mapper field is null and this throws
     * NullPointerException.
     */
    public Class getMkClass() {
        if (this.mkClass == null) { //if not explicitly set,  get it from mapper
            try {
                mkClass = mapper.newInstance().getEmittedKeyClass();
            } catch (InstantiationException e) {
                // The reflection exceptions are checked and this getter declares none, so they are
                // wrapped unchecked.
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return mkClass;
    }

    public void setMkClass(Class mkClass) {
        this.mkClass = mkClass;
    }

    public Class<? extends CustomSerializer> getMvSerializer() {
        if (this.mvSerializer == null) { //if not explicitly set, use the default serializer
            this.mvSerializer = (Class<? extends CustomSerializer>)DefaultSerializer.class;
        }

        return mvSerializer;
    }

    public void setMvSerializer(Class<? extends CustomSerializer> mvSerializer) {
        this.mvSerializer = mvSerializer;
    }

    /**
     * Same lazy derivation as getMkClass, using the mapper's emitted value class instead.
     */
    public Class getMvClass() {
        if (this.mvClass == null) { //if not explicitly set,  get it from mapper
            try {
                mvClass = mapper.newInstance().getEmittedValueClass();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return mvClass;
    }

    public void setMvClass(Class mvClass) {
        this.mvClass = mvClass;
    }

    public void setParameterObject(Object parameterObject) {
        this.parameterObject = parameterObject;
    }

     /**
      * This object reaches client code through MapContext and ReduceContext getParameterObject().
      */
     public Object getParameterObject () {
        return this.parameterObject;
     }

    public void setParameterObjectClass(Class o) {
        this.parameterObjectClass = o;
    }

    public Class getParameterObjectClass() {
        return this.parameterObjectClass;
    }

    /**
     * No setter exists, so this always returns the 100000 set at construction.
     */
    public int getChunkReadTimeout() {
        return this.chunkReadTimeout;
    }

    public SerializationMode getInputSerializationMode() {
        return inputSerializationMode;
    }

    public void setInputSerializationMode(SerializationMode inputSerializationMode) {
        this.inputSerializationMode = inputSerializationMode;
    }

    public SerializationMode getOutputSerializationMode() {
        return outputSerializationMode;
    }

    public void setOutputSerializationMode(SerializationMode outputSerializationMode) {
        this.outputSerializationMode = outputSerializationMode;
    }

    public AvailabilityMode getOutputAvailabilityMode() {
        return outputAvailabilityMode;
    }

    public void setOutputAvailabilityMode(AvailabilityMode outputAvailabilityMode) {
        this.outputAvailabilityMode = outputAvailabilityMode;
    }
}
