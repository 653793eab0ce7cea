package com.gallenia.soss.client.util;

import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

/**
 * Manages a pool of resources that are controlled by 'use count'.
 *
 * @param <R> type of resource that must be managed by {@link ResourceAllocationValidator} for correct pool operation.
 */
public class ResourcePool<R extends ResourceAllocationValidator> {    
    /**
     * Used to create a resource whenever the pool is empty and the limit has not been reached.
     */
    private ResourceFactory<R> resourceFactory;
    /**
     * Counts resources handed out, plus slots reserved for resources still being built by the
     * factory.
     */
    private int resourcesInUse;
    private final int maxResourcesToUse;
    private final long resourcePoolWaitTimeoutMillis;
    /**
     * Holds idle resources. It is also the monitor guarding resourcesInUse and the wait/notify
     * handoff.
     */
    private LinkedList<R> resourcePool;
    
    
    /**
     * Create a resource pool.
     * @param resourceFactory Factory for obtaining new resources when none are available in the pool.
     * @param maxResourcesToUse The maximum number of concurrent uses this pool will allow at a time.
     * @param maxResourceWaitTimeoutMillis Number of milliseconds to wait when a thread requests a resource but the pool
     * is at maxResourcesToUse. If this timeout is exceeded, a {@link ResourcePoolTimeoutException} will be thrown.
     */
    public ResourcePool(ResourceFactory<R> resourceFactory, int maxResourcesToUse, int maxResourceWaitTimeoutMillis) {
        this.resourceFactory = resourceFactory;
        this.maxResourcesToUse = maxResourcesToUse;
        this.resourcePoolWaitTimeoutMillis = maxResourceWaitTimeoutMillis;
        this.resourcePool = new LinkedList<R>();
        this.resourcesInUse = 0;
    }
    
    
    /**
     * Return a resource from the pool. If the pool max concurrency would be exceeded this method will block up to maxResourceWaitTimeoutMillis while trying to obtain a resource.
     * @return A resource from the pool.
     * @throws ExecutionException if a new resource is required but is unable to be created.
     * @throws ResourcePoolTimeoutException if a resource is not obtained before maxResourceWaitTimeoutMillis milliseconds have elapsed.
     */
    public R getResource() throws ExecutionException {
        R resource = null;
        Stopwatch timer = null;
        try {
            synchronized (resourcePool) {
                while (true) {
                    if (!resourcePool.isEmpty()) {
                        resourcesInUse++;
                        resource = resourcePool.removeFirst();
                        break;
                    }
                    else if (resourcesInUse < maxResourcesToUse){
                        resourcesInUse++;
                        break;
                    }
                    else {
                        // The stopwatch starts on the first full-pool pass, so the first wait gets
                        // the whole timeout. Later passes wait only for the remainder, e.g. a 500
                        // ms timeout with 320 ms elapsed gives wait(180).
                        if (null == timer) {
                            timer = new Stopwatch();
                        }
                        long remainingMillis = resourcePoolWaitTimeoutMillis - timer.getElapsedMillis();
                        if (remainingMillis <= 0) {
                            throw new ResourcePoolTimeoutException("Timeout while waiting to acquire resource.");
                        }
                        resourcePool.wait(remainingMillis);
                    }
                }
            }
            if (resource == null) {
                try {
                    resource = resourceFactory.getNewResource();
                }
                catch (RuntimeException re) {
                    synchronized(resourcePool) {
                        resourcesInUse--;   
                    }
                    throw re;
                }
                catch (Exception e) {
                    synchronized(resourcePool) {
                        resourcesInUse--;   
                    }
                    throw new ExecutionException(e);
                }
                catch (Error err) {
                    synchronized(resourcePool) {
                        resourcesInUse--;   
                    }
                    throw err;
                }
            }
            // Pooled resources sit at use count 0, so a fresh checkout must read exactly 1.
            int useCount = resource.incrementUseCount();
            if (useCount != 1) {
                throw new AssertionError("acquired resource " + resource + " has use count: " + useCount);
            }
            return resource;
        }
        catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while waiting for a resource", e);
        }
    }
    
    /**
     * The given resource is no longer in use by the caller. The resource will now be available in the pool for other uses. 
     */
    public void releaseResource(R resource) {
        synchronized(resourcePool) {
            // The caller must have been the only holder, so the count has to fall from 1 to 0. The
            // message shows the count before release.
            int releasedUseCount = resource.decrementUseCount();
            if (releasedUseCount != 0) {
                throw new AssertionError("released resource has use count: " + (releasedUseCount+1));
            }
            resourcesInUse--;            
            // The most recently released resource goes to the front, and getResource takes from
            // the front.
            resourcePool.addFirst(resource);
            // Wakes one caller waiting in getResource.
            resourcePool.notify();
        }        
    }
    
    /**
     * The caller no longer wants the given resource and it will not be put back into the pool. Another resource will be created when requested.
     * This is used when a resource becomes invalid during use. If the resource is currently in the pool, it will be removed.
     */
    public void destroyResource(R resource) {
        synchronized(resourcePool) {
            // A resource still in the pool is already at count 0 and is just dropped. One in use
            // must fall from 1 to 0.
            if (!resourcePool.remove(resource)) {
                int releasedUseCount = resource.decrementUseCount();
                if (releasedUseCount != 0) {
                    throw new AssertionError("destroyed resource not currently in pool has use count: " + (releasedUseCount+1));
                }
                resourcesInUse--; 
            }
            // Wakes one waiter, which may now create a replacement.
            resourcePool.notify();
        }
    }
}
