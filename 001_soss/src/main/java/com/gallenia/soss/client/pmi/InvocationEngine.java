/*
 * Finishes a parallel method invocation exactly once under one process-wide lock. It merges the
 * invocation's result into a shared stored object, appends its exceptions to a shared stored list,
 * and then sends success and failure counts to the server. writeResult and writeExceptions each
 * lock a stored object through the helper, update it and release the lock. If the result write
 * fails, that failure is added to the context's exceptions, so it gets stored too.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.StateServerException;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.messages.InvokeCompleteRequest;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Implements results management system for Parallel Method Invocation feature.
 */
class InvocationEngine {

    /**
     * Static, so completions of every invocation in the process run one at a time, not just those
     * sharing a context.
     */
    private static final Object _lockObject = new Object();

    public static void completeInvoke(InvokeContext ic) {
        synchronized (_lockObject) {
            // The flag is checked and set under the lock, so a repeated call for the same context
            // writes and reports nothing.
            if (ic.isCompleted()) { return; }
            ic.setCompleted();

            if (ic.getResult() != null) {
                try {
                    writeResult(ic);
                } catch (InvokeException e) {
                    ic.addException(e);
                    // Zeroing successes counts every key as failed: with 10 keys and 7 successes,
                    // 0 and 10 are reported instead of 7 and 3.
                    ic.setNumSuccesful(0);
                }
            }

            // Runs after writeResult so an exception added there is stored as well.
            if (ic.getExceptions().size() > 0) {
                writeExceptions(ic);
            }
            try {
                int failedExecutions = ic.getNumKeys() - ic.getNumSuccesful();
                InvokeCompleteRequest req = new InvokeCompleteRequest(ic.getNumSuccesful(), failedExecutions, ic.getSossInvokeParams());
                ClientConnectionChannel.getInstance().send(req);
            } catch (Exception e) {
                // A send failure is only printed; the context stays marked completed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries to update result object with new result or merge it with previously submitted result object
     *
     * @param ic - invoke context containing result and processing class merge method
     * @throws InvokeException if the result object could not be written
     */
    private static void writeResult(InvokeContext ic) throws InvokeException {
        ConcurrentAccessedObjectsHelper resultDA = new ConcurrentAccessedObjectsHelper(ic.getResultKey());
        try {
            byte[] prevData = resultDA.getOrCreateByteArray(true, ic.getResultsTimeout() , ic.getResult());

            // A null or empty array means no earlier result, so this result is stored as it is;
            // otherwise the processing class merges the earlier and new results.
            if (prevData != null && prevData.length != 0) {
                Object prevResult = resultDA.deserializeObject(prevData);
                WorkItem dummy = new WorkItem(ic, ic.getResultKey());
                Serializable ret = ic.getProcessingClass().merge(dummy, prevResult, ic.getResult());
                resultDA.getDa().update(ret);
            } else {
                resultDA.getDa().update(ic.getResult());
            }
            resultDA.getDa().releaseLock();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Its own failure is ignored so that the original error is what gets thrown.
                resultDA.getDa().releaseLock();
            } catch (StateServerException ignore) {
            }
            throw InvokeExceptionHelper.getInvokeException(ic, "Error writing result object", e);
        }
    }

    /**
     * Tries to update exceptions list
     *
     * @param ic - invoke context containing exceptions list
     */
    private static void writeExceptions(InvokeContext ic) {
        ConcurrentAccessedObjectsHelper helper = new ConcurrentAccessedObjectsHelper(ic.getExceptionKey());
        try {
            LinkedList<InvokeException> newList = new LinkedList<InvokeException>(ic.getExceptions());
            byte[] prevData = helper.getOrCreateByteArray(true, ic.getResultsTimeout(), newList);
            if (prevData != null && prevData.length != 0) {
                try {
                    LinkedList prevList = (LinkedList) helper.deserializeObject(prevData);
                    prevList.addAll(newList);
                    helper.getDa().update(prevList);
                } catch (ClassCastException e) {
                    helper.getDa().update(newList);
                }
            } else {
                helper.getDa().update(newList);
            }
            helper.getDa().releaseLock();
        } catch (Exception e) {
            // Errors are not rethrown, so completeInvoke still sends the completion request.
            e.printStackTrace();
            try {
                helper.getDa().releaseLock();
            } catch (StateServerException ignore) {
            }
        }
    }
}
