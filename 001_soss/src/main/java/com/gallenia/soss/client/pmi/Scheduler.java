/*
 * Fans an invocation out across a shared pool of daemon worker threads. Keys are read from the
 * input stream as fixed-size binary records, and each key becomes its own WorkerTask; a merge
 * request becomes a single task with no key. When the context has a positive timeout, a
 * single-thread scheduled service later runs a CleanupTask, which fails the invocation and cancels
 * its tasks if it has still not completed. The pool size comes from the processor count and can be
 * reset, and a reset replaces both services.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.SossObjKey;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scheduler {
    private static volatile ExecutorService executorService;
    private static volatile ScheduledExecutorService cleanupService;
    private static Logger logger = LogManager.getLogger(Scheduler.class);
    private static final int DEFAULT_MIN_NUM_WORKER_THREADS = 5;
    /**
     * Defaults to four threads per processor, with five as the floor, and is changed only through
     * setNumberOfParallelWorkers.
     */
    private static int numberOfParallelThreads;

    static{
        int cpuNumber = Runtime.getRuntime().availableProcessors();
        // For example, 2 processors give 8 threads, while 1 processor gives 4, which is then
        // raised to 5.
        int proposedNumberOfWorkerThreads = cpuNumber * 4;
        //if it's already small, ramp up some count
        numberOfParallelThreads = Math.max(proposedNumberOfWorkerThreads, DEFAULT_MIN_NUM_WORKER_THREADS);
    }

    /**
     * The pool is created lazily on first use, under the class lock. The cleanup service is set
     * last, so once it is seen the pool is there too.
     */
    public static void scheduleInvocation(final InvokeContext invokeContext, final InputStream keyStream) throws IOException {
        if(cleanupService == null)
            synchronized(Scheduler.class){
                if(cleanupService == null){
                    initializeWorkers();
                }
            }
        // A context that is already complete gets no tasks and no cleanup task, and its key stream
        // is left unread.
        if(invokeContext.isCompleted()){
            return;
        }
         // The futures are kept so that a timeout can cancel every task of this invocation.
         List<Future> submittedTasks = new LinkedList<Future>();
        if(!invokeContext.isMergeRequest()){
            KeyReader reader;
            if(invokeContext.isSMI()){
                // SMI reads exactly one key, and that key must equal the context's single key,
                // otherwise an IOException is thrown and no task is submitted.
                reader = new KeyReader(1, invokeContext.getInvokeAppId(), invokeContext.isVersionInKey(), keyStream);
                StateServerKey smiKey = reader.nextKey();
                if(!smiKey.equals(invokeContext.getSingleKey())){
                    throw new IOException("SMI keys do not match." + smiKey + "," + invokeContext.getSingleKey());
                }
                WorkerTask task = new WorkerTask(invokeContext, invokeContext.getSingleKey(), reader.getCurrentVersion());
                Future future = executorService.submit(task);
                submittedTasks.add(future);
            }else{
                // Reads until getNumKeys keys have been returned, and submits one task per key
                // together with the version read for that key.
                reader = new KeyReader(invokeContext.getNumKeys(), invokeContext.getInvokeAppId(), invokeContext.isVersionInKey(), keyStream);
                StateServerKey key;
                while((key = reader.nextKey()) != null){
                    WorkerTask task = new WorkerTask(invokeContext, key, reader.getCurrentVersion());
                    submittedTasks.add( executorService.submit(task));
                }
            }
        } else {
            // A merge request reads no keys and runs a single task with a null key and version 0.
            WorkerTask task = new WorkerTask(invokeContext, null, 0);
            submittedTasks.add( executorService.submit(task));
        }
        // A timeout of 0 means no limit, so no cleanup task is scheduled.
        if(invokeContext.getInvokeTimeout() > 0){
            // The scheduled future is stored on the context, and the cleanup task runs on the
            // cleanup thread after the timeout given in seconds.
            invokeContext.setCleanupTask(cleanupService.schedule(new CleanupTask(invokeContext, submittedTasks), invokeContext.getInvokeTimeout(), TimeUnit.SECONDS));
        }
    }

    private static class CleanupTask implements Runnable{
        InvokeContext invokeContext;
        List<Future> submittedTasks;
        private CleanupTask(InvokeContext invokeContext, List<Future> submittedTasks){
            this.invokeContext = invokeContext;
            this.submittedTasks = submittedTasks;
        }

        @Override
        public void run() {
            // If the invocation completed in time, the task only drops its list of futures.
            if(!invokeContext.isCompleted()){
                logger.warn("Invocation timed out (cleanup task)."+invokeContext);
                    //timed out, so this is bad, lets return response
                invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext,
                        "Invocation timed out, "+ invokeContext.getNumberInvoked() +" out of "+ invokeContext.getNumKeys()+ " invokes complete"));
                InvocationContextHelper.completeInvoke(invokeContext);
                for(Future future : submittedTasks){
                    // cancel(true) interrupts the tasks that are still running, and tasks not yet
                    // started never run.
                    future.cancel(true);
                }
            }
            submittedTasks.clear();
        }
    }

    /**
     * Reads keys of SossObjKey.size() bytes each, reusing one byte buffer and one SossObjKey for
     * every key.
     */
    private static class KeyReader{
        private final int numKeys;
        private int keysRead = 0;
        private final InputStream keyStream;
        private final int appId;
        private final boolean versionInKey;
        private byte[] keyBytes;
        private final SossObjKey currentKey;
        private int currentVersion = 0;

        private KeyReader(int numKeys, int appId, boolean versionInKey, InputStream keyStream){
            this.appId = appId;
            this.versionInKey = versionInKey;
            this.numKeys = numKeys;
            // Reads go through a buffer, so bytes beyond the last key may be taken from the
            // underlying stream.
            this.keyStream = new BufferedInputStream(keyStream);
            this.currentKey = new SossObjKey();
            this.keyBytes = new byte[this.currentKey.size()];
        }

        public StateServerKey nextKey() throws IOException{
            // Once numKeys keys have been returned it gives null and reads nothing more.
            if(keysRead >= numKeys)
                return null;
            read(keyStream,keyBytes);
            currentKey.set(new ObjectArray(keyBytes,0,keyBytes.length));
            keysRead++;
            if(versionInKey)
                currentVersion = currentKey.replaceAppId(appId);
            return currentKey.toStateServerKey();
        }

        private int getCurrentVersion(){
            return currentVersion;
        }

        /**
         * Fills out completely or throws EOFException: for a 20-byte key that arrives as 12 and
         * then 8 bytes, the loop reads 12, asks for the remaining 8, and stops.
         */
        private void read(InputStream in, byte[] out) throws IOException {
            int totalBytesRead = 0;
            int bytesToRead = out.length;
            int bytesRead = 0;
            while(bytesRead < bytesToRead){
                bytesToRead = out.length - totalBytesRead;
                bytesRead = in.read(out, totalBytesRead, bytesToRead);
                if(bytesRead == -1)
                    throw new EOFException("Connection closed by server.");
                totalBytesRead += bytesRead;
            }
        }
    }

    /**
     * Called under the Scheduler class lock; the old pool is shut down, so tasks it already
     * accepted still run, while new work goes to the fresh pool.
     */
    private static void initializeWorkers(){
        //stop previous worker threads if they are running
        if(executorService != null)
            executorService.shutdown();

        executorService = Executors.newFixedThreadPool(numberOfParallelThreads, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r,"PMI worker");
                // Daemon threads do not keep the JVM alive after the other threads finish.
                t.setDaemon(true);
                return t;
            }
        });
        cleanupService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r,"PMI cleanup");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Rebuilds both services right away with n workers; n is not checked here, and
     * newFixedThreadPool rejects zero or negative values with IllegalArgumentException.
     */
    public static void setNumberOfParallelWorkers(int n) throws IllegalStateException {
        synchronized (Scheduler.class){
            numberOfParallelThreads = n;
            initializeWorkers();
        }
    }
}
