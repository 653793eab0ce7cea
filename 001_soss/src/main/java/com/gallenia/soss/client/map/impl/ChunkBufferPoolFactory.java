package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.NamedCache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory for all chunk buffer pool objects. Rejects requests for an existing pool with
 * different settings.
 */
public class ChunkBufferPoolFactory {
    /**
     * Every access holds this map's monitor, including the timer tasks.
     */
    private final static Map<Object, ChunkBufferPool> chunkBufferPools = new HashMap<Object, ChunkBufferPool>();
    /**
     * A daemon timer, so it never keeps the JVM alive.
     */
    private final static Timer poolActionDaemon = new Timer(true);
    private static Logger logger = LogManager.getLogger(NamedCache.class);

    private final static long loggingPeriod = 30 * 60 * 1000;
    private final static long cleanupPeriod = 60 * 60 * 1000;

    static {
        // Logs the pools every 30 minutes (1,800,000 ms), starting at class load.
        poolActionDaemon.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (chunkBufferPools) {
                    if (chunkBufferPools.size() > 0) {
                        logger.info("Currently used buffer pools: " + chunkBufferPools);
                    }
                }
            }
        }, new Date(System.currentTimeMillis()), loggingPeriod);

        // First cleanup runs one hour after class load, then hourly. The map lock is held while it
        // runs, so createOrGetBufferPool waits until cleanup ends.
        poolActionDaemon.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (chunkBufferPools) {
                    for (ChunkBufferPool pool : chunkBufferPools.values())
                        pool.freeMemory();
                }
            }
        }, new Date(System.currentTimeMillis() + cleanupPeriod), cleanupPeriod);
    }

    /**
     * Creates a new buffer pool for the client with specified identifier.
     * If this client already asked for a pool with the same identifier,
     * the existing pool will be returned. An exception is thrown if the
     * existing buffer pool has different settings than the new one.
     *
     * @param identifier                uniquely identifies the pool. Pool creation
     *                                  requests with equal identifiers will share
     *                                  settings and buffers.
     * @param maxNumberOfBuffersToUse   maximum number of buffers in use.
     * @param bufferSize                each buffer has a set size of bytes.
     * @param useMemoryMappedFile       whether to create memory mapped file for each buffer.
     * @return                          the new or existing buffer pool.
     * @throws java.lang.IllegalArgumentException
     *                                  if the existing buffer pool with
     *                                  this identifier has different settings
     */
    public static ChunkBufferPool createOrGetBufferPool(Object identifier, int maxNumberOfBuffersToUse, int bufferSize, boolean useMemoryMappedFile) throws java.lang.IllegalArgumentException {
        // Identifiers match by equals and hashCode. A match returns the same pool, but only if all
        // three settings are exactly the same.
        synchronized (chunkBufferPools) {
            ChunkBufferPool pool = chunkBufferPools.get(identifier);
            if (pool != null) {

                boolean parametersMatch =
                        pool.getBufferSize() == bufferSize &&
                                pool.getMaxNumberOfBuffersToUse() == maxNumberOfBuffersToUse &&
                                pool.getUseMemoryMappedFiles() == useMemoryMappedFile;

                if (!parametersMatch) {
                    throw new IllegalArgumentException("Cannot change buffer pool settings without restarting the client." + pool +
                            ", new maxNumberOfBuffersToUse = " + maxNumberOfBuffersToUse +
                            ", new bufferSize = " + bufferSize +
                            ", new useMemoryMappedFile = " + useMemoryMappedFile);
                }

            } else {
                pool = new ChunkBufferPool(maxNumberOfBuffersToUse, bufferSize, useMemoryMappedFile);
                chunkBufferPools.put(identifier, pool);
            }

            return pool;
        }
    }

    /**
     * Pools are forgotten, not freed; current holders keep using them. The next request with the
     * same identifier gets a new pool with fresh permits.
     */
    public static void resetBufferPools() {
        synchronized (chunkBufferPools) {
            chunkBufferPools.clear();
        }
    }
}
