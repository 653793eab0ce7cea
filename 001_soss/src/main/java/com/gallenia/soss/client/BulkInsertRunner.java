/*
 * Puts every entry of a map into a NamedCache in parallel. Each entry becomes an InsertObject
 * task, and all tasks run on a fresh 20-thread pool through invokeAll. No task throws. Each
 * catches its own failure, bumps the shared error counter, keeps its exception as the latest one
 * and, for a SossObjectDescriptor value, records it on the descriptor. When the pool is done, a
 * nonzero count becomes one NamedCacheBulkAddException carrying the total, the failure count and
 * the last exception. A null value removes the key instead. Write-through to the backing store
 * adapter follows a successful put when requested.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.PutRequestParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class BulkInsertRunner {

    static final int NUM_THREADS = 20;

    /**
     * Shared by all tasks of a run and updated from up to 20 threads at once, hence atomic.
     */
    final AtomicInteger insertErrorCount = new AtomicInteger(0);

    final AtomicReference<Exception> lastException = new AtomicReference<Exception>();

    public void doBulkInsert(NamedCache cache, boolean performWriteThrough, Map<?, ?> objects)
            throws NamedCacheBulkAddException {
        final List<Callable<Object>> list = new ArrayList<Callable<Object>>(objects.size());
        for (Map.Entry<?, ?> e : objects.entrySet()) {
            list.add(new InsertObject(cache, e.getKey(), e.getValue(), performWriteThrough));
        }

        // A new pool per call, shut down in the finally block whether or not invokeAll completes.
        ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);
        try {
            // invokeAll blocks until every task has finished; the returned futures are ignored
            // because failures arrive through the counters.
            executor.invokeAll(list);
        }
        catch (InterruptedException e) {
            // On interruption the reported error count is only what tasks had recorded so far.
            throw new NamedCacheBulkAddException("Bulk add interrupted", objects.size(), insertErrorCount.get(), e);
        }
        finally {
            executor.shutdown();
        }

        if (insertErrorCount.get() > 0) {
            throw new NamedCacheBulkAddException("Errors occurred during bulk add operation", objects.size(),
                    insertErrorCount.get(), lastException.get());
        }
    }

    public class InsertObject implements Callable<Object> {

        final NamedCache cache;

        final Object keyObj;

        final Object obj;

        final boolean performWriteThrough;

        InsertObject(NamedCache cache, Object keyObj, Object obj, boolean performWriteThrough) {
            this.cache = cache;
            this.keyObj = keyObj;
            this.obj = obj;
            this.performWriteThrough = performWriteThrough;
        }

        public Object call() {
            SossObjectDescriptor objDesc = null;
            try {
                CreatePolicy defaultCreateInfo = cache.getDefaultCreatePolicy();
                CachedObjectId id = new CachedObjectId(getKey(keyObj));

                // A null value means delete, so the key is removed and no put or write-through
                // happens.
                if (obj == null) {
                    cache.remove(id);
                    return null;
                }

                CreatePolicy ci = defaultCreateInfo;
                ObjectMetadata metadata = null;

                Object value;
                if (obj instanceof SossObjectDescriptor) {
                    // the object is tagged with explicit metadata for insertion.
                    objDesc = (SossObjectDescriptor)obj;
                    // Clears any earlier failure, so the descriptor reflects only this attempt.
                    objDesc.setInsertException(null);
                    if (objDesc.getPolicy() != null) {
                        ci = objDesc.getPolicy();
                    }
                    if (objDesc.getMetadata() != null) {
                        metadata = objDesc.getMetadata();
                    }
                    value = objDesc.getObject();
                }
                else {
                    value = obj;
                }
                PutRequestParameters parameters = new PutRequestParameters(id)
                        .withCreatePolicy(ci).withMetadata(metadata);
                cache.put(id,value, parameters);
                // Runs only after the put succeeded; if store throws, the entry counts as failed
                // although the cache already holds it.
                if (performWriteThrough && (cache.getBackingStoreAdapter() != null)) {
                    cache.getBackingStoreAdapter().store(id,value);
                }
            }
            catch (Exception ex) {
                if (objDesc != null) {
                    objDesc.setInsertException(ex);
                }
                insertErrorCount.incrementAndGet();
                lastException.set(ex);
            }
            return null;
        }

        /**
         * Accepts String, UUID, byte[], CachedObjectId or StateServerKey; any other type, or a
         * null key via getClass, throws and is counted as a failure in call.
         */
        private StateServerKey getKey(Object key) throws NamedCacheException {
            if (key instanceof String) {
                return cache.createKey((String)key).getKey();
            }
            else if (key instanceof UUID) {
                return cache.createKey((UUID)key).getKey();
            }
            else if (key instanceof byte[]) {
                return cache.createKey((byte[])key).getKey();
            }
            else if (key instanceof CachedObjectId) {
                CachedObjectId id = (CachedObjectId)key;
                return id.getKey();
            }
            else if (key instanceof StateServerKey) {
                return (StateServerKey)key;
            }
            throw new IllegalArgumentException("Invalid hashtable key " + key.getClass().getName());
        }
    }
}
