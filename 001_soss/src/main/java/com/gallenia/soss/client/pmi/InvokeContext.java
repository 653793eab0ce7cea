package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.SossInvokeParams;
import com.gallenia.soss.client.util.CustomSerializerMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the context that the worker thread processes.
 * Contains all information about the invocation, invocation state,
 * invoke parameters, and invocation result.
 */
public class InvokeContext {
    private final long processingClassNumber;

    private final int invokeAppId;
    private final StateServerKey paramKey;
    private final StateServerKey resultKey;
    private final StateServerKey exceptionKey;
    private final StateServerKey singleKey;
    private final boolean isMergeRequest;
    private final boolean isInvokeOnce;
    private final boolean isVersionInKey;
    private NamedCache namedCache = null;
    private final int hostId;
    private final SossInvokeParams sossInvokeParams;
    private final int invokeTimeout;
    /**
     * Set at construction, so the timeout and the running time are measured from when the context
     * was created, not from initialize.
     */
    private long invocationStartedTime;
    private volatile ProcessingClass processingClass;
    private volatile Object invocationParameters;
    private final AtomicReference<Object> result = new AtomicReference<Object>();
    /**
     * A synchronized list makes single calls thread-safe, but code that iterates the list from
     * getExceptions must hold the list's own lock while it does so.
     */
    private final List<InvokeException> exceptions = Collections.synchronizedList(new LinkedList<InvokeException>());
    private final AtomicInteger numberInvoked = new AtomicInteger(0);
    private final AtomicInteger numSuccessful = new AtomicInteger(0);
    private final AtomicInteger nonoptimisedReads = new AtomicInteger(0);
    private final AtomicBoolean isFirstSuccessfulResult = new AtomicBoolean(true);
    private final int numKeys;
    private volatile boolean completed = false;
    private static Logger logger = LogManager.getLogger(InvokeContext.class);

    //locking object handed out by getLockObject
    private final Object _lockObject = new Object();
    private CustomSerializer paramSerializer = null;
    private CustomSerializer resultSerializer;

    //In order to ensure thread safety, do not set isInitialized to true
    //until you init all required fields. isInitialized is volatile and
    //will be flushed on readers on write.
    private volatile boolean isInitialized;

    //Future of the cleanup task associated with this context.
    private Future cleanupTask;
      
    /**
     * Creates an invoke context. After creation, initialize needs to be called.
     * @param invokeAppId       invocation appId.
     * @param processingClassNumber processing class number.
     * @param paramKey             invokeOnce or processing issues paramKey
     * @param resultKey            result key.
     * @param exceptionKey         exception key.
     * @param singleKey            single key for SMI, null otherwise.
     * @param numKeys              number of keys specified in an invoke request.
     * @param isMergeRequest       is merge request.
     * @param isInvokeOnce         is invoke once request.
     * @param sossInvokeParams     immediate parameters.
     * @param invokeTimeout        invoke timeout specified by the caller, in seconds.
     * @param hostId               host id.
     * @param isVersionInKey      if true, we will be writing keys with a version of the object read, not overwriting the same version.
     */
    public InvokeContext(int invokeAppId, long processingClassNumber,
                              StateServerKey paramKey, StateServerKey resultKey,
                              StateServerKey exceptionKey, StateServerKey singleKey, int numKeys,
                              boolean isMergeRequest, boolean isInvokeOnce,
                              SossInvokeParams sossInvokeParams, int invokeTimeout, int hostId, boolean isVersionInKey) {
        this.invokeAppId = invokeAppId;
        this.processingClassNumber = processingClassNumber;
        this.paramKey = paramKey;
        this.resultKey = resultKey;
        this.singleKey = singleKey;
        this.exceptionKey = exceptionKey;
        this.isMergeRequest = isMergeRequest;
        this.isInvokeOnce = isInvokeOnce;
        this.sossInvokeParams = sossInvokeParams;
        this.numKeys = numKeys;
        this.invokeTimeout = invokeTimeout;
        this.invocationStartedTime = System.currentTimeMillis();
        this.hostId = hostId;
        this.isVersionInKey = isVersionInKey;

        // Invoke-once requests that are not merges must carry exactly one key. A wrong count is
        // recorded as an exception instead of thrown, so the context is still built and the
        // failure is reported through getExceptions.
        if (isInvokeOnce && !isMergeRequest && numKeys != 1) {
            logger.error("Invoke once failed, wrong number of keys {} {}.", numKeys, this);
            this.exceptions.add(new InvokeException("Invoke once failed, wrong key"));
        }
    }

    /**
     * Initializes an invoke context. Problems while opening the named cache will be added
     * to an exception list, and can be accessed once initialize is complete.
     * Does actual setup of processing class, serializers, etc.
     *
     * @param key key used to open the named cache when the request specifies keys.
     * @throws com.gallenia.soss.client.InvokeException
     *          thrown if the processing class cannot be obtained or the invocation parameters cannot be read.
     */
    public void initialize(StateServerKey key) throws InvokeException {
        // The first check reads the volatile flag without locking, so calls after setup cost
        // nothing. The second check, under the lock, stops two threads from both running the
        // setup.
        if (isInitialized) return;
        synchronized (this) {
            if (isInitialized) return;

            // Open a NamedCache to communicate with the state servers.
            if (!isMergeRequest && !isInvokeOnce) {
                try {
                    // With keys in the request, the cache is opened from the caller's key. Without
                    // keys it is opened from the single SMI key. Cache failures are collected
                    // instead of thrown, so setup goes on and the caller sees them in the
                    // exception list.
                    if (numKeys >= 1) {
                        namedCache = CacheFactory.getCache(key);
                    } else if (null != singleKey) {
                        namedCache = CacheFactory.getCache(singleKey);
                    } else {
                        //This should never be executed.
                        logger.error("Illegal invoke params" + numKeys);
                        exceptions.add(new InvokeException("Illegal invoke params. Number of keys" + numKeys));
                    }
                } catch (NamedCacheException e) {
                    logger.error("Exception while creating named cache instance", e);
                    exceptions.add(new InvokeException("Exception while creating named cache instance", e));
                }
            }

            this.processingClass = ProcessingClass.getOrCreateProcessingClass(this);

            // Parameters below are always read with a null serializer. Only the result uses the
            // custom serializer registered for this app id.
            paramSerializer = null;

            resultSerializer = CustomSerializerMap.getInstance().get(this.invokeAppId);

            // Get parameters.
            // The parameters for a merge are the same as for the processing.
            // If the parameter was not yet read from the grid according to the key - read it.
            if (!isMergeRequest) {
                if (null != this.paramKey) {
                    ConcurrentAccessedObjectsHelper params = new ConcurrentAccessedObjectsHelper(this.paramKey, false, paramSerializer);
                    this.invocationParameters = params.readObject(null);
                } else {
                    try {
                        this.invocationParameters = sossInvokeParams.getImmediateParamValue(paramSerializer);
                    } catch (StateServerException e) {
                        // Unlike a cache failure, an unreadable immediate parameter aborts
                        // initialize.
                        throw new InvokeException("Cannot read invocation parameters.", e);
                    }
                }
            }

            // Any exception above leaves this false, so the next call to initialize runs the whole
            // setup again.
            isInitialized = true;
        }
    }

    /**
     * Exceptions are logged only at debug level, and the caller reads them from the list.
     */
    public void addException(InvokeException e) {
        exceptions.add(e);
        logger.debug("Exception while invocation:", e);
    }

    public long getProcessingClassNumber() {
        return processingClassNumber;
    }

    public StateServerKey getParamKey() {
        return paramKey;
    }

    /**
     * Gets the immediate invokeParams.
     * @param cs serializer used for the parameters.
     * @return immediate parameters.
     * @throws com.gallenia.soss.client.da.StateServerException
     */
    public Object getInlineParams(CustomSerializer cs) throws StateServerException {
        return this.sossInvokeParams.getImmediateParamValue(cs);
    }

    public StateServerKey getResultKey() {
        return resultKey;
    }

    public StateServerKey getExceptionKey() {
        return exceptionKey;
    }

    public boolean isMergeRequest() {
        return isMergeRequest;
    }

    public ProcessingClass getProcessingClass() {
        return processingClass;
    }
    public Object getInvocationParameters() {
        return invocationParameters;
    }
    public void setInvocationParameters(Object oIncomingParams) {
        invocationParameters = oIncomingParams;
    }
    public Object getResult() {
        return result.get();
    }
    public void setResult(Object result) {
        this.result.set(result);
    }
    /**
     * If no result is stored, this stores processingResult and returns null. Otherwise it removes
     * the stored result, leaving the slot empty, and returns it so the caller can combine the two
     * and store again. The loop repeats when another thread empties the slot between the two
     * atomic steps.
     */
    public Object getOrSetResult(Object processingResult) {
        //this piece of code atomically checks and sets the result:
        while(true){
            if(this.result.compareAndSet(null, processingResult)){
                return null;
            }
            else {
                // A null here means another thread took the result after the compareAndSet failed.
                // The loop then tries to store again.
                Object currentContextResult=this.result.getAndSet(null);
                if(null!=currentContextResult){
                    return currentContextResult;
                }
            }
        }
    }
    public int getNumberInvoked() {
        return numberInvoked.get();
    }
    public void setNumberInvoked(int numberInvoked) {
        this.numberInvoked.set(numberInvoked);
    }
    public void incrementNumInvoked() {
        numberInvoked.incrementAndGet();
    }
    /**
     * Returns the live counter itself, so callers update it directly instead of through setters.
     */
    public AtomicInteger getNonOptimisedReadsCounter() {
        return nonoptimisedReads;
    }
    public Object getSossInvokeParams() {
        return sossInvokeParams;
    }
    public int getNumSuccessful() {
        return numSuccessful.get();
    }
    public void setNumSuccessful(int numSuccessful) {
        this.numSuccessful.set(numSuccessful);
    }
    public void incrementNumSuccessful() {
        numSuccessful.incrementAndGet();
    }
    /**
     * Only the first caller gets true. Every later call returns false.
     */
    public boolean checkIsFirstAndSet() {
        return isFirstSuccessfulResult.compareAndSet(true, false);
    }
    public boolean isCompleted() {
        return completed;
    }
    /**
     * Completion only goes from false to true. Nothing resets it.
     */
    public void setCompleted() {
        this.completed = true;
    }
    public Object getLockObject() {
        return _lockObject;
    }
    public int getNumKeys() {
        return numKeys;
    }
    public List<InvokeException> getExceptions() {
        return exceptions;
    }
    @Override
    public String toString() {
        // Can run before initialize, for example from the constructor's log call, when
        // processingClass is still null.
        return "InvokeContext[class=" + ( null == processingClass ? "null" : processingClass.getClassName() ) + "; objects=" + numKeys + "; param=" + paramKey + "; result=" + resultKey + "; isMerge=" + isMergeRequest + "; isSMI=" + isSMI() + "; isInvokeOnce=" + isInvokeOnce + "; numKeys=" + numKeys + "; numInvoked=" + numberInvoked + "; numExceptions=" + exceptions.size() + "; nonOptimisedReads=" + nonoptimisedReads +"]";
    }
    public int getInvokeTimeout() {
        return invokeTimeout;
    }
    public boolean isTimedOut() {
        // A timeout of 0 means no limit.
        if (this.getInvokeTimeout() == 0) {
            return false;
        }

        // Integer division truncates elapsed seconds. With a timeout of 5, 5999 ms gives 5, which
        // is not over the limit. The context first times out at 6000 ms.
        return (System.currentTimeMillis() - invocationStartedTime)/1000 > this.getInvokeTimeout();
    }
    public StateServerKey getSingleKey() {
        return singleKey;
    }
    /**
     * SMI is decided only by whether a single key was supplied.
     */
    public boolean isSMI() {
        return null != singleKey;
    }
    public boolean isSMIEvent() {
        return this.sossInvokeParams.getIsSmiEvent();
    }
    public long getTimeRunning() {
        return System.currentTimeMillis() - invocationStartedTime;
    }
    public NamedCache getNamedCache() {
        return namedCache;
    }
    public boolean isInvokeOnce() {
        return isInvokeOnce;
    }
    public int getHostId() {
        return hostId;
    }
    public int getInvokeAppId() {
        return invokeAppId;
    }
    public CustomSerializer getParamSerializer() {
        return paramSerializer;
    }
    public CustomSerializer getResultSerializer() {
        return resultSerializer;
    }

    /**
     * Sets the future for the cleanup task.
     * @param task cleanup task future.
     */
    public void setCleanupTask(Future task){
        this.cleanupTask=task;
    }

    /**
     * Gets the future for the cleanup task.
     * @return cleanup task future.
     */
    public Future getCleanupTask(){
        return this.cleanupTask;
    }
    
    public boolean isVersionInKey() {
        return isVersionInKey;
    }
}
