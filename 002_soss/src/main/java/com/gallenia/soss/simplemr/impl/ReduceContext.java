package com.gallenia.soss.simplemr.impl;

import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.simplemr.Context;

/**
 * Context handed to the reducer. Every emit goes straight into the bulk loader for the output
 * named map.
 */
public class ReduceContext<OK,OV> implements Context<OK,OV>{
    private final BulkLoader<OK,OV> _loader;
    private final MapReduceConfiguration _config;

    public ReduceContext(BulkLoader<OK,OV> loader,MapReduceConfiguration config)
    {
        // Both arguments are required, so a null fails at construction and not on the first emit.
        if(loader == null)
            throw new IllegalArgumentException("Bulk loader was null.");
        if(config == null)
            throw new IllegalArgumentException("MapReduceConfiguration was null.");

        _loader = loader;
        _config = config;
    }

    /**
     * Writes a key-value pair into the output named map.
     * @param key key to write.
     * @param value value to write.
     */
    public void emit(OK key, OV value) {
        _loader.put(key,value);
    }

    @Override
    public Object getParameterObject() {
        return _config.getParameterObject();
    }
}
