/*
 * Hands out resources for reuse, taking a previously released one when the buffer has any and
 * otherwise asking the factory for a new one. Every resource's use count must read 1 right after
 * it is handed out and 0 right after it is released, or an AssertionError is logged and thrown.
 * Released resources are kept, most recent first, until maxBufferedResources are held; beyond that
 * they are dropped. Only the buffer is locked, so the factory call and the count checks run
 * outside it.
 */
package com.gallenia.soss.client.util;

import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;

/**
 * Recycles resources of various types. 
 * Resources are checked by their use count to make sure that they have been properly allocated and released.
 *
 * @param <R> The resource type being recycled. Resources must implement the {@link ResourceAllocationValidator} interface. 
 */
public class ResourceRecycler<R extends ResourceAllocationValidator> {
    private ResourceFactory<R> resourceFactory;
    private int maxBufferedResources;
    private LinkedList<R> resourceBuffer;
    
    public ResourceRecycler(ResourceFactory<R> resourceFactory, int maxBufferedResources) {
        this.resourceFactory = resourceFactory;
        this.maxBufferedResources = maxBufferedResources;
        this.resourceBuffer = new LinkedList<R>();
    }
    
    public R getResource() throws ExecutionException {
        R resource = null;
        synchronized(resourceBuffer) {
            if (!resourceBuffer.isEmpty()) {
                // removeFirst paired with addFirst in releaseResource makes reuse last-in
                // first-out.
                resource = resourceBuffer.removeFirst();
            }
        }
        if (resource == null) {
            try {
                resource = resourceFactory.getNewResource();
            }
            catch (RuntimeException re) {
                // Runtime exceptions pass through unwrapped; only checked ones become
                // ExecutionException.
                throw re;
            }
            catch (Exception e) {
                throw new ExecutionException(e);
            }
        }
        
        int useCount = resource.incrementUseCount();
        // A count other than 1 means the resource was still held elsewhere when handed out.
        if (useCount != 1) {
            AssertionError err = new AssertionError("Resource use count not 1 on allocation: " + useCount);
            LogManager.getLogger(getClass()).error("Resource allocation failed", err);
            throw err;
        }
        return resource;
    }
    
    public void releaseResource(R resource) {
        int useCount = resource.decrementUseCount();
        if (useCount != 0) {
            AssertionError err = new AssertionError("Resource use count not 0 on deallocation: " + useCount);
            LogManager.getLogger(getClass()).error("release failed", err);
            throw err;
        }
        synchronized(resourceBuffer) {
            // With maxBufferedResources at 0 or less nothing is ever kept, so every getResource
            // call creates a new resource.
            if (resourceBuffer.size() >= maxBufferedResources) {
                return;
            }
            else {
                resourceBuffer.addFirst(resource);
            }
        }
    }
}
