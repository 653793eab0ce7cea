/*
 * Context handed to a Mapper: each emit() sends the pair to the MapOutputAccumulator's combine(),
 * and getParameterObject() returns the client parameter object held by the job configuration.
 */
package com.gallenia.soss.simplemr.impl;

import com.gallenia.soss.hserver.MapOutputAccumulator;
import com.gallenia.soss.simplemr.Context;

/**
 * Version of Context used by Mapper which writes MK/MV map output to the accumulator.
 */
public class MapContext<MK,MV> implements Context<MK,MV> {
    private final MapOutputAccumulator _mapOutputAccumulator;
    private final MapReduceConfiguration _config;

    public MapContext(MapOutputAccumulator accumulator,MapReduceConfiguration config)
    {
        if(accumulator == null)
            throw new IllegalArgumentException("Accumulator input parameter was null.");
        if(config == null)
            throw new IllegalArgumentException("Configuration input parameter was null.");
        _mapOutputAccumulator = accumulator;
        _config = config;
    }

    /**
     * emit() declares no checked exceptions, so any accumulator failure is rethrown unchecked; in
     * MapTask.runSplit this ends the map loop and surfaces as an IOException.
     */
    public void emit(MK key, MV value) {
        try {
            _mapOutputAccumulator.combine(key,value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object getParameterObject() {
        if (_config == null) {
            return null;
        }
        return _config.getParameterObject();
    }


}
