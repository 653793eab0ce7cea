/*
 * Runs one grid invocation on a pool thread and records its outcome in the InvokeContext shared by
 * all tasks of that invocation. An event request turns the invoke parameters into an Event, binds
 * it to its cache and id, fires it through PipelineEventHandler, waits for it, and completes the
 * context with a success count of 0 or 1. An ordinary request initializes the context for its key,
 * stops early if the context is completed or timed out, picks an immediate parameter, calls the
 * processing class's eval and folds the result into the shared result through merge. A merge
 * request instead reads a stored result by key. Counters of invoked keys decide when the whole
 * invocation completes.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.EventWrapper;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.map.impl.ChunkBufferPoolFactory;
import com.gallenia.soss.client.messaging.messages.SossInvokeParams;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.EventSerializer;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This task is run in a thread pool to perform an invocation on the grid. Each invocation (one for each
 * key in the parent invoke context) shares the local thread pool.
 */
class WorkerTask implements Runnable
{
    private static Logger logger = LogManager.getLogger(WorkerTask.class);
    private InvokeContext invokeContext;
    /**
     * The key this task evaluates; the event path ignores it and uses the context's single key
     * instead.
     */
    private StateServerKey key;
    /**
     * Passed as the last argument of readObject when the key is hashed; not used on other paths.
     */
    private final int version;

    WorkerTask(InvokeContext invokeContext, StateServerKey key, int version)
    {
        this.invokeContext = invokeContext;
        this.key = key;
        this.version = version;
    }

    @Override
    public void run()
    {
        try
        {
            // Events finish the whole invocation in this branch through completeInvoke, without
            // the per-key counters used by ordinary invokes.
            if(invokeContext.isSMIEvent())                              //If this is an event rather than an ordinary invoke
            {
                CachedObjectId id = new CachedObjectId(invokeContext.getSingleKey());                   //Create CachedObjectId for invoking the Event

                Object param;

                try
                {
                    param = ((SossInvokeParams)invokeContext.getSossInvokeParams()).getImmediateParamValue(new EventSerializer());                  //Deserialize Event from the SOSSInvokeParams stream
                }
                catch (StateServerException e)
                {
                    // This IOException, like the two below, is caught by the Throwable handler at
                    // the end of run, which records it and completes the invocation.
                    throw new IOException("Cannot read invocation parameters.", e);
                }
                Event event;
                // A null parameter fails instanceof as well, so null and non-Event parameters both
                // end in the exception below.
                if (param instanceof Event)
                {
                    try
                    {
                        event = (Event)param;

                        //Set the Cache instance and CachedObjectId before firing the event:
                        event.setCache(CacheFactory.getCache(invokeContext.getSingleKey()));
                        event.setId(id);
                    }
                    catch(NamedCacheException e)
                    {
                        throw new IOException("Could not retrieve NamedCache", e);
                    }


                }
                else
                {
                    throw new IOException("Event was null. id: " + id);
                }

                //Wrap the event so its completion can be awaited:
                EventWrapper wrap = new EventWrapper(event);

                //Fire the event - any exceptions raised while handling it are collected in the wrapper

                InvocationWorker.awaitStartupActions();
                PipelineEventHandler.fireEvent(invokeContext.getInvokeAppId(), wrap);

                //Wait until the event handling has finished:
                wrap.await();

                //Success or failure of event
                List<Exception> exceptions = wrap.getExceptions();      //If there was a Pipeline exception, this List will be non-null

                //Now we have to fix up the InvokeContext to indicate success or failure of the event
                if(exceptions != null)                                  //If there was a pipeline error
                {
                    // Each collected exception is recorded separately, and a single one marks the
                    // whole event as failed.
                    for(Exception e : exceptions)                               //Set all exceptions
                    {
                        InvokeException ie = new InvokeException(e);    //Wrap it into InvokeException
                        invokeContext.addException(ie);
                    }
                    invokeContext.setNumSuccessful(0);                       //The whole invoke was a failure
                }
                else                                                    //No exceptions were reported
                {
                    invokeContext.setNumSuccessful(1);                   //Success!
                }

                InvocationContextHelper.completeInvoke(invokeContext);  //Complete the invocation either way
                return;                                         //and this thread can die.
            }

            // Initialization comes first; the completion and timeout checks below read the context
            // shared with the other tasks of this invocation.
            invokeContext.initialize(key);  //Get common context for all invokes on this grid

            // Another task may already have finished the invocation; returning here changes no
            // counters.
            if (invokeContext.isCompleted())
            {
                return;                         // we have already got an exception or completed and the invocation was cancelled
            }
            // A timed-out invocation is completed at once; with 10 keys and 3 invoked, the message
            // reads "3 out of 10 invokes complete".
            if (invokeContext.isTimedOut())
            {
                logger.warn("Invocation timed out." + invokeContext);
                invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext,
                        "Invocation timed out, " + invokeContext.getNumberInvoked() + " out of " + invokeContext.getNumKeys() + " invokes complete"));
                InvocationContextHelper.completeInvoke(invokeContext);
                return;
            }

            Object result;

            if(!invokeContext.isMergeRequest()) //If this is an ordinary Invoke
            {
                Object immediateParam;
                ConcurrentAccessedObjectsHelper helper;
                // The immediate parameter depends on the request: an invoke-once request passes
                // the host id, a key without key hashing passes an int read from the start of its
                // bytes, and a hashed key reads the stored object. Only the last case creates a
                // helper; the others pass null to eval.
                if (invokeContext.isInvokeOnce())
                {
                    immediateParam = new Integer(invokeContext.getHostId());
                    helper = null;
                }
                else if (!key.useKeyHashing())
                {
                    immediateParam = BitConverter.getInt(key.toByteArray(), 0);
                    helper = null;
                }
                else
                {
                    try
                    {
                        helper = new ConcurrentAccessedObjectsHelper(key, InvocationWorker.getUseClientCaching());
                        // Fast reads are allowed only when the context keeps the version in the
                        // key and the worker allows them.
                        immediateParam = helper.readObject(invokeContext.getNonOptimisedReadsCounter(), InvocationWorker.getLockObjectsBeforeEval(), invokeContext.isVersionInKey() && InvocationWorker.getAllowFastReads(), version);
                    }
                    catch (Exception e)
                    {
                        // A failed read counts the key as invoked but not successful, so the
                        // remaining keys can still complete the invocation.
                        logger.warn("Error while reading object from the store:", e);
                        invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext, "Error while reading object from the store", e));
                        invokeContext.incrementNumInvoked();
                        checkCompletion(invokeContext);
                        return;
                    }
                }
                try
                {
                    result = invokeContext.getProcessingClass().eval(invokeContext, key, immediateParam, invokeContext.getInvocationParameters(),
                            helper);
                }
                catch (InvokeException e)
                {
                    // A failed eval is counted as invoked like a failed read, and the pooled chunk
                    // buffers are reset before returning.
                    logger.warn("Invoke exception:", e);
                    invokeContext.addException(e);
                    invokeContext.incrementNumInvoked();
                    checkCompletion(invokeContext);
                    ChunkBufferPoolFactory.resetBufferPools();
                    return;
                }

                mergeResult(result);
            }
            else
            {       //This is a merge request
                processMergeRequest(invokeContext);
            }
        } catch (InterruptedException e)
        {
            // Thread.interrupted() clears the pool thread's interrupt flag before the failure is
            // recorded.
            Thread.interrupted();
            logger.warn("The invocation task was interrupted", e);
            invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext, "The invocation task was interrupted", e));
            InvocationContextHelper.completeInvoke(invokeContext);
            ChunkBufferPoolFactory.resetBufferPools();
        }
        catch (OutOfMemoryError e)
        {
            // Unlike the other handlers, this one rethrows after completing the invocation, so the
            // error leaves run.
            logger.warn("Worker thread out of memory, restarting", e);
            invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext, "Out of memory error in worker thread", e));
            InvocationContextHelper.completeInvoke(invokeContext);
            ChunkBufferPoolFactory.resetBufferPools();
            throw e;
        }
        catch (Throwable e)
        {
            logger.warn("Unexpected exception:", e);
            invokeContext.addException(InvokeExceptionHelper.getInvokeException(invokeContext, "Unexpected error while performing invocation", e));
            InvocationContextHelper.completeInvoke(invokeContext);
            ChunkBufferPoolFactory.resetBufferPools();
        }
    }

    /**
     * Folds this task's result into the context's shared result. While getOrSetResult returns an
     * existing result, the two are merged and the loop retries with the merged value, counting one
     * success and one invoke per merge. A failed merge records the exception, counts one invoke
     * only, and retries with the existing result. After the loop, checkIsFirstAndSet returning
     * true adds one more success and invoke, and checkCompletion then tests whether all keys are
     * counted.
     */
    private void mergeResult(Object result) throws InterruptedException
    {
        Object existingResult;
        while((existingResult = invokeContext.getOrSetResult(result)) != null)
        {
            try
            {
                result = invokeContext.getProcessingClass().merge(invokeContext, existingResult, result);
            }
            catch (InvokeException e)
            {
                invokeContext.addException(e);
                invokeContext.incrementNumInvoked();
                result = existingResult;
                continue;
            }
            invokeContext.incrementNumSuccessful();
            invokeContext.incrementNumInvoked();
        }
        if (invokeContext.checkIsFirstAndSet())
        {
            invokeContext.incrementNumSuccessful();
            invokeContext.incrementNumInvoked();
        }
        checkCompletion(invokeContext);
    }

    /**
     * Reads the result stored under the parameter key with the context's result serializer and
     * client caching off, sets it as the context's result and completes the invocation. On any
     * failure the result is set to null and the invocation still completes; only an
     * InvokeException is recorded.
     */
    private void processMergeRequest(InvokeContext ic)
    {
        Object result;
        try
        {
            ConcurrentAccessedObjectsHelper otherResult = new ConcurrentAccessedObjectsHelper(ic.getParamKey(),
                    false, ic.getResultSerializer());
            result = otherResult.readObject(null);
        }
        catch (Exception e)
        {
            if (e instanceof InvokeException)
            {
                ic.addException((InvokeException) e);
            }
            ic.setResult(null);
            InvocationContextHelper.completeInvoke(ic);
            return;
        }
        ic.setResult(result);
        InvocationContextHelper.completeInvoke(ic);
    }

    /**
     * Completes the invocation once the invoked count reaches the number of keys, cancelling the
     * cleanup task first if there is one; with 4 keys, checks made at counts 1 to 3 do nothing and
     * a check at count 4 completes it.
     */
    private void checkCompletion(InvokeContext ic)
    {
        if (ic.getNumberInvoked() >= ic.getNumKeys())
        {
            if(ic.getCleanupTask() != null)
            {
                ic.getCleanupTask().cancel(true);
            }
            InvocationContextHelper.completeInvoke(ic);
        }
    }
}
