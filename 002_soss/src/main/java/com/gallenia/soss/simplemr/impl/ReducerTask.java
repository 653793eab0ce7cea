package com.gallenia.soss.simplemr.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.hserver.SimpleInvocationParameters;
import com.gallenia.soss.hserver.WritableSerializerDeserializer;
import com.gallenia.soss.hserver.hadoop.ReducerWrapper;
import com.gallenia.soss.hserver.interop.DataGridChunkedCollectionReader;
import com.gallenia.soss.hserver.interop.DataGridReaderParameters;
import com.gallenia.soss.simplemr.Mapper;
import com.gallenia.soss.simplemr.Reducer;

import java.io.IOException;

/**
 * Wrapper around the actual reduce task.  Invoked by the SOSS reduce executor to start the reduce task.
 */
public class ReducerTask implements ReducerWrapper {

    private MapReduceConfiguration _configuration;
    private int reducePartition;
    private BulkLoader _loader;


    /**
     * reduceTaskId selects which intermediate partition this task reads. All reducer output goes
     * through the given loader.
     */
    public ReducerTask(SimpleInvocationParameters parameters, int reduceTaskId, BulkLoader loader) {
        this._configuration = (MapReduceConfiguration)parameters.getJobParameter();
        this.reducePartition = reduceTaskId;
        _loader = loader;
    }

    /**
     * Reads each key with its grouped values for reducePartition and writes the reducer's output
     * through the loader.
     */
    public void runReducer() throws IOException, InterruptedException {

        Class mkClass=Object.class; //intermediate map-key class
        Class mvClass=Object.class; //intermediate map-value class

        Reducer r;
        Class mk;
        Class mv;
        try
        {
            // Map key and value classes are taken from a fresh mapper instance, not from
            // getMkClass/getMvClass, so setMkClass and setMvClass have no effect on this path.
            r = (Reducer) _configuration.getReducer().newInstance();
            //Get the map key and map value classes from the mapper.
            Mapper m = (Mapper) _configuration.getMapper().newInstance();
            mk = m.getEmittedKeyClass();
            mv = m.getEmittedValueClass();
        } catch (Exception e) {
            throw new IOException(e);
        }
        //Any failure during reducer initialization or execution is rethrown as an IOException.
        try{
            //run the reducer for the records we were assigned (this.reducePartition)
            //we need a reducecontext to pass to the reducer
            ReduceContext reduceContext = new ReduceContext(_loader,this._configuration);
            CustomSerializer<?> mkSerializer = (CustomSerializer<?>) this._configuration.getMkSerializer().newInstance();
            mkSerializer.setObjectClass(mk);
            // A separate instance from the one inside keySer, so the key and expected-key wrappers
            // never hold the same serializer object.
            CustomSerializer<?> mkExpectedKeySerializer = (CustomSerializer<?>) this._configuration.getMkSerializer().newInstance();
            mkExpectedKeySerializer.setObjectClass(mk);  //key serializer for the expected key
            CustomSerializer<?> mvSerializer = (CustomSerializer<?>) this._configuration.getMvSerializer().newInstance();
            mvSerializer.setObjectClass(mv);
            WritableSerializerDeserializer keySer =  new WritableSerializerDeserializer(mk,mkSerializer);
            WritableSerializerDeserializer keyExpectedSer =  new WritableSerializerDeserializer(mk,mkExpectedKeySerializer);
            WritableSerializerDeserializer valSer = new WritableSerializerDeserializer(mv,mvSerializer);

            /** Create DataGrid reader for this reducer */
            DataGridChunkedCollectionReader reader = DataGridChunkedCollectionReader.getGridReader(
                    new DataGridReaderParameters(reducePartition,
                            this._configuration.getJobAppId(),
                            false,
                            keySer,
                            valSer,
                            this._configuration.getOutputSerializationMode(),
                            keyExpectedSer,mk,mv,false,
                            _configuration.getChunksToReadAhead(),
                            1024 * _configuration.getTargetChunkSizeKb(),
                            _configuration.getChunkReadTimeout()));
            // The reader above is built from the reduce partition and jobAppId, with the chunk
            // size converted to bytes (128 KB becomes 131072). setup runs once, reduce once per
            // key, then cleanup. An exception skips cleanup and is rethrown as IOException with
            // its cause.
            r.setup(reduceContext);
            while (reader.readNext()) {
                /** Run the actual reduce workload **/
                r.reduce(reader.getKey(),reader.getValue(),reduceContext);
            }
            r.cleanup(reduceContext);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * All reduce work happens in runReducer. Calls arriving here are ignored and their values
     * dropped.
     */
    public void reduce(Object key, Iterable values) throws IOException {
        //This is the hadoop reduce path. We'll do nothing.
    }





}
