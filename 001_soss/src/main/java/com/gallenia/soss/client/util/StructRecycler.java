/*
 * Recycles SossStructs that start every allocation from the same initialized bytes. The
 * constructor takes one prototype from the factory, records its size, runs initialize() on it,
 * copies its first size() bytes as a template and releases it into the buffer. Each getResource
 * then overwrites the struct's leading bytes with that template and calls conditionResource()
 * before handing it out.
 */
package com.gallenia.soss.client.util;

import java.util.concurrent.ExecutionException;

public class StructRecycler<R extends SossStruct & RecyclableResource & ResourceAllocationValidator> extends ResourceRecycler<R> {
    private byte[] _serializedStructTemplate;
    private int _resourceSize;
    
    public StructRecycler(ResourceFactory<R> resourceFactory,
            int maxBufferedResources) {
        super(resourceFactory, maxBufferedResources);
        this._serializedStructTemplate = null;
        this._resourceSize = -1;
        
        R prototypeInstance;
        try {
            // Calls the base getResource because the overriding one would copy the template, which
            // is still null here.
            prototypeInstance = super.getResource();
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }    
        this._resourceSize = prototypeInstance.size();
        prototypeInstance.initialize();
        byte[] bytes = new byte[prototypeInstance.size()];
        System.arraycopy(prototypeInstance.array(), 0, bytes, 0, prototypeInstance.size());
        this._serializedStructTemplate = bytes;
        super.releaseResource(prototypeInstance);
    }
    
    public R getResource() {
        try {
            R struct = super.getResource();
            // Resets recycled structs to the initialized state, so values left by an earlier user
            // do not leak through.
            System.arraycopy(_serializedStructTemplate, 0, struct.array(), 0, _serializedStructTemplate.length);
            struct.conditionResource();
            return struct;
        }
        catch (ExecutionException e) {
            throw new AssertionError(e);
        }        
    }
    
    public int getResourceSize() {
        return _resourceSize;
    }
}
