/*
 * Routes client operations to per-host thread pools that are chosen by partition.
 * refreshThreadPool maps each partition to the executor of the host that owns it. Hosts on a local
 * interface use a dedicated local executor, and pools of remote hosts are reused where possible.
 * Writes also take a per-partition semaphore permit, which limits concurrent writes to each
 * partition. Callers can ask for throttling by caller type: when too many of that type's tasks are
 * running, the submitting thread waits for its own task to finish. Scheduling and refreshing
 * synchronize on one lock, so a partition's executor cannot be swapped while a task is being
 * submitted.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.client.util.NetUtils;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerConnectionPool {

    /**
     * Rebuilt whenever the mapping changes. Several partitions of one host share the same executor
     * object.
     */
    private final Map<Integer,ExecutorService> threadPoolsPerPartition = new ConcurrentHashMap<Integer, ExecutorService>();
    /**
     * Each permit bounds one in-flight write to a partition. Permits are taken before submission
     * and returned when the task finishes.
     */
    private final Map<Integer, Semaphore> writeControlSemaphoresPerPartition = new ConcurrentHashMap<Integer, Semaphore>();
    /**
     * Counts tasks that are currently executing, not queued ones, per caller type. These counts
     * drive the maxNumberPending throttle.
     */
    private final ConcurrentMap<Object, AtomicInteger> operationCounterByCallerType = new ConcurrentHashMap<Object, AtomicInteger>();
    /**
     * Last mapping applied. It stays null until the first refresh, so that first call always
     * builds the pools.
     */
    private HostToPartitionsMapping hostToPartitionsMapping;
    private final Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();
    private final ExecutorService localExecutor;
    private final ExecutorService priorityLocalExecutor;
    private final int poolSize;
    private final int maxSimultaneousWrites;
    private final Object _poolRefreshLock = new Object();

    private static final int MAP_MAX_SIMULTANEOUS_WRITES_TO_PARTITION = 2;

    /**
     * Used only to choose a random partition when no local executor exists, which spreads those
     * operations over partition pools.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Get logger.
     */
    protected static final Logger _logger = LogManager.getLogger(ServerConnectionPool.class);

    /**
     * Creates new connection pool.
     * @param threadsPerHost max number of connection to server per host
     * @param localHostPresent does it have a local host
     */
    public ServerConnectionPool(int threadsPerHost, boolean localHostPresent) {
        this.maxSimultaneousWrites = MAP_MAX_SIMULTANEOUS_WRITES_TO_PARTITION;
        // Remote pools are capped by the allowed connection count. For example, 16 requested
        // threads and 8 server connections give min(16, 7) = 7 threads per host.
        this.poolSize = Math.min(threadsPerHost, getNumberOfAllowedConnections());
        _logger.info("Setting per host connection thread pool size to " + poolSize);
        if(localHostPresent) {
            // Half of the local connection limit, but at least one thread. For example, 5 gives 2
            // and 1 gives 1. The priority pool gets the same size, so priority work does not queue
            // behind normal local work.
            int localPoolSize = Math.max(ClientConnectionChannel.getMaxServerConnectionsLocal()/2, 1);
            this.localExecutor = Executors.newFixedThreadPool(localPoolSize, new DaemonThreadFactory("SOSS connection pool for local host"));
            this.priorityLocalExecutor = Executors.newFixedThreadPool(localPoolSize, new DaemonThreadFactory("Priority SOSS connection pool for local host"));
        } else {
            this.priorityLocalExecutor = this.localExecutor = null;
        }
    }

    /**
     * Refreshes the per-partition connection thread pools if the mapping has changed.
     * @param hostToPartitionsMapping hosts participating in the map.
     */
    public void refreshThreadPool(HostToPartitionsMapping hostToPartitionsMapping) {
        synchronized(_poolRefreshLock) {
            // An equal mapping leaves everything untouched, including the semaphores and the tasks
            // already queued.
            if(!hostToPartitionsMapping.equals(this.hostToPartitionsMapping)) {
                _logger.info("Refreshing thread pool due to changed store membership.");
                HashSet<ExecutorService> availableExecutors = new HashSet<ExecutorService>();
                availableExecutors.addAll(threadPoolsPerPartition.values());
                // The local executor is kept out of the reuse set, so it is never reassigned to a
                // remote host and never shut down here.
                availableExecutors.remove(localExecutor);

                threadPoolsPerPartition.clear();
                this.hostToPartitionsMapping = hostToPartitionsMapping;

                Iterator<ExecutorService> executorIterator = availableExecutors.iterator();
                //create new executors for remote services and reuse existing local executor

                for (InetAddress host : hostToPartitionsMapping.getHosts()) {
                    ExecutorService executorService;
                    if (localInterfaces.contains(host) && localExecutor != null) {
                        executorService = localExecutor;
                    } else if (executorIterator.hasNext()) {
                        // A remote pool is reused from the iteration order of a hash set, so it
                        // may now serve a different host than before. Removing it from the set
                        // keeps it from being shut down below.
                        executorService = executorIterator.next();
                        executorIterator.remove();
                    } else {
                        executorService = Executors.newFixedThreadPool(poolSize,
                                new DaemonThreadFactory("SOSS connection pool for " + host));
                    }
                    for (int partition : hostToPartitionsMapping.getPartitions(host)) {
                        threadPoolsPerPartition.put(partition, executorService);
                        // Every partition gets a fresh semaphore with full permits. Tasks started
                        // earlier release permits on the old semaphore they captured.
                        writeControlSemaphoresPerPartition.put(partition, new Semaphore(maxSimultaneousWrites));
                    }
                }


                _logger.info("Successfully refreshed thread pool, partitions = "
                        + threadPoolsPerPartition.size() + " remaining executors " + availableExecutors.size());
                //shut down unused connections if any
                for (ExecutorService executorService : availableExecutors) {
                    // Only pools left over after all hosts are assigned get here. Shutdown stops
                    // new submissions and lets queued tasks finish.
                    executorService.shutdown();
                }
            }
        }
    }


    /**
     * Gets instance of a connection pool.
     * @return the connection pool of the client connection channel.
     */
    public static ServerConnectionPool getInstance() {
        // A state-server failure is rethrown unchecked, so callers need no checked exception.
        try {
            return ClientConnectionChannel.getInstance().getServerConnectionPool();
        } catch (StateServerException e) {
            throw new RuntimeException(e);
        }
    }

    public <V> Future<V> scheduleWriteOperation(Object callerType, Callable<V> operation, int partition, int maxNumberPending) {
        // Valid partitions run from 0 up to PART_DEF_MAXPART minus one.
        if(partition < 0 || partition >= NamedMapConstants.PART_DEF_MAXPART) {
            throw new IllegalArgumentException("Illegal partition number " + partition);
        }
        // The semaphore is looked up without the refresh lock. Before any refresh it is null, and
        // the write then runs without a per-partition limit.
        return scheduleOperation(partition, callerType, operation, maxNumberPending, writeControlSemaphoresPerPartition.get(partition));
    }

    public <V> Future<V> scheduleReadOperation(Object callerType, Callable<V> operation, int partition) {
        if(partition < 0 || partition >= NamedMapConstants.PART_DEF_MAXPART) {
            throw new IllegalArgumentException("Illegal partition number " + partition);
        }
        return scheduleOperation(partition, callerType, operation, 0, null);
    }

    /**
     * Schedules on the local executor; without a local host, as a write to a random partition.
     */
    public <V> Future<V> scheduleLocalOperation(Object callerType, Callable<V> operation, int maxNumberPending) {
        if(localExecutor == null) {
            // Without a local host, the task goes to a random partition's pool as a write, so it
            // takes that partition's permit and keeps the throttle.
            return scheduleWriteOperation(callerType, operation, random.nextInt(NamedMapConstants.PART_DEF_MAXPART), maxNumberPending);
        }
        return scheduleOperation(localExecutor, callerType, operation, maxNumberPending, null);
    }

    /**
     * Schedules on the local executor without maxNumberPending; without a local host, as a read from a random partition.
     */
    public <V> Future<V> scheduleLocalOperation(Object callerType, Callable<V> operation) {
        if(localExecutor == null) {
            return scheduleReadOperation(callerType, operation, random.nextInt(NamedMapConstants.PART_DEF_MAXPART));
        }
        return scheduleOperation(localExecutor, callerType, operation, 0, null);
    }

    public <V> Future<V> schedulePriorityLocalOperation(Object callerType, Callable<V> operation) {
        if(priorityLocalExecutor == null) {
            return scheduleReadOperation(callerType, operation, random.nextInt(NamedMapConstants.PART_DEF_MAXPART));
        }
        return scheduleOperation(priorityLocalExecutor, callerType, operation, 0, null);
    }

    /**
     * The permit is acquired before taking the refresh lock, so a thread waiting for a permit
     * never blocks refreshes or other schedulers.
     */
    private <V> Future<V> scheduleOperation(int partition, Object callerType, Callable<V> operation, int maxNumberPending, Semaphore partitionSemaphore) {
        operationCounterByCallerType.putIfAbsent(callerType, new AtomicInteger(0));
        AtomicInteger operationCounter = operationCounterByCallerType.get(callerType);
        Future<V> future;
        if(partitionSemaphore != null) {
            try {
                partitionSemaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        // Lookup and submit happen under the refresh lock, so the executor cannot be replaced or
        // shut down between the two steps.
        synchronized(_poolRefreshLock) {
            try {
                future = scheduleOperation(getExecutor(partition), callerType, operation, maxNumberPending, partitionSemaphore);
            } catch (RuntimeException e) {
                // If lookup or submit throws, the wrapper that would release the permit never
                // runs, so the permit is given back here.
                if(partitionSemaphore != null) {
                    partitionSemaphore.release();
                }
                throw e;
            }
        }
        // Throttling happens after submission. With maxNumberPending 4 and 5 tasks of this caller
        // type running, the caller blocks until its own task completes. A failure of that task is
        // rethrown unchecked with its cause.
        if (maxNumberPending > 0 && operationCounter.get() > maxNumberPending) {
            try {
                future.get();
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return future;
    }

    /**
     * Wraps the operation so the counter reflects only running tasks. The permit is released in
     * finally, so it comes back even when the operation throws.
     */
    private <V> Future<V> scheduleOperation(ExecutorService threadPool, Object callerType, final Callable<V> operation, int maxNumberPending, final Semaphore partitionSemaphore) {
        operationCounterByCallerType.putIfAbsent(callerType, new AtomicInteger(0));
        final AtomicInteger operationCounter = operationCounterByCallerType.get(callerType);

        Future<V> future = threadPool.submit(new Callable<V>() {
            @Override
            public V call() throws Exception {
                operationCounter.incrementAndGet();
                try {
                    return operation.call();
                } finally {
                    operationCounter.decrementAndGet();
                    if(partitionSemaphore != null) {
                      partitionSemaphore.release();
                    }
                }
            }
        });
        return future;
    }

    private static int getNumberOfAllowedConnections() {
        // Keeps at least 2 connections. A limit of 1 gives 2, and 10 gives 9.
        return Math.max(ClientConnectionChannel.getMaxServerConnections() - 1, 2);
    }

    /**
     * Threads are daemons, so idle pools never keep the JVM alive, and each name carries the
     * pool's label.
     */
    private class DaemonThreadFactory implements ThreadFactory {
        String prefix;
        private DaemonThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setName(prefix + ": " + thread.getName());
            thread.setDaemon(true);
           return thread;
        }
    }

    /**
     * A missing entry means the partition was not in the last mapping or no refresh has run yet,
     * so the operation is refused rather than run on an unknown pool.
     */
    private ExecutorService getExecutor(int partition) {
         ExecutorService threadPool = threadPoolsPerPartition.get(partition);
         if(threadPool == null) {
             throw new RuntimeException("Cannot find mapping for partition: " + partition
                     + ". Ensure runas_remcli = 0 or 1. (Bulk put does not work with runas_remcli = 2 - legacy local client.)");
         }
         return threadPool;
    }
}
