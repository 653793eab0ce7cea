/*
 * Finishes an invocation context on a worker. It marks the context completed and folds this
 * worker's result into a shared result object and its exceptions into a shared exception list,
 * both stored under keys taken from the context. It then sends an InvokeCompleteRequest with the
 * outcome. Each shared object is locked from the first read or create until releaseLock, so
 * concurrent workers merge into it in turn. Errors from writing and sending are logged or recorded
 * on the context rather than thrown.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.messages.InvokeCompleteRequest;
import com.gallenia.soss.client.messaging.messages.ObjectArray;

import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class InvocationContextHelper {

    /**
     * Serialises completion of non-event contexts across threads, so the completed check, the
     * shared-object writes and the send run as one step.
     */
    private static final Object _lockObject = new Object();
    private static Logger logger = LogManager.getLogger(InvocationContextHelper.class);

    public static void completeInvoke(InvokeContext ic) {
        // Event-style SMI contexts skip the static lock and the result write. Only exceptions are
        // written, and the completion flag is numSuccessful != 1, with no result payload.
        if (ic.isSMIEvent()) {
            if (ic.isCompleted())
                return;
            ic.setCompleted();
            if (ic.getExceptions().size() > 0) {
                writeExceptions(ic);
            }
            try {
                InvokeCompleteRequest req = new InvokeCompleteRequest(ic.getNumSuccessful() != 1, null, ic.getSossInvokeParams());
                ClientConnectionChannel.getInstance().send(req);
            } catch (StateServerException e) {
                logger.error("Exception while completing invocation. " + ic, e);
            }

        } else {
            synchronized (_lockObject) {
                // A context already marked completed is left alone, so a second call sends
                // nothing.
                if (ic.isCompleted())
                    return;
                //set completed
                ic.setCompleted();


                // SMI contexts return their result in the completion message instead. A failed
                // merge is recorded as an exception and zeroes numSuccessful, so numFailed below
                // equals numKeys.
                if (ic.getResult() != null && !ic.isSMI())
                    try {
                        //set result
                        writeResult(ic);
                    } catch (InvokeException e) {
                        ic.addException(e);
                        ic.setNumSuccessful(0);
                    }


                //set exception if present
                if (ic.getExceptions().size() > 0) {
                    writeExceptions(ic);
                    // Merge requests report -1 successes whenever any exception is present.
                    if (ic.isMergeRequest())
                        ic.setNumSuccessful(-1);
                }

                try {
                    InvokeCompleteRequest req;
                    if (ic.isSMI()) {
                        ObjectArray oa = new ObjectArray(ic.getResult(), ic.getResultSerializer());
                        req = new InvokeCompleteRequest(ic.getNumSuccessful() != 1, oa, ic.getSossInvokeParams());
                    } else {
                        // With 10 keys and 7 successes, the message carries 7 succeeded and 3
                        // failed.
                        int numFailed = ic.getNumKeys() - ic.getNumSuccessful();
                        req = new InvokeCompleteRequest(ic.getNumSuccessful(), numFailed, ic.getSossInvokeParams());
                    }
                    ClientConnectionChannel.getInstance().send(req);
                } catch (Exception e) {
                    logger.error("Exception while completing invocation. " + ic, e);
                }

            }
        }
    }

    /**
     * Holds the result object's lock from getOrCreateByteArray until releaseLock. Null or empty
     * bytes mean this call stored the result, which is then written once more with update.
     * Otherwise the stored value is deserialized with the result serializer and combined through
     * the processing class's merge. Any failure releases the lock before the InvokeException is
     * thrown, and if the release itself fails, the exception still wraps the original write error.
     */
    private static void writeResult(InvokeContext ic) throws InvokeException {
        ConcurrentAccessedObjectsHelper helper = new ConcurrentAccessedObjectsHelper(ic.getResultKey(), false, ic.getResultSerializer());
        try {
            byte[] object = helper.getOrCreateByteArray(true, ic.getInvokeTimeout(), ic.getResult());
            if (object == null || object.length == 0) {
                //result object was created
                helper.getDa().update(ic.getResult());
                logger.info("Successfully created new result object.");
            } else {
                //we need to merge the result object
                Object deserialized = ObjectArray.deserialize(object, helper.getDa().getCustomSerializer());
                Object newResult = ic.getProcessingClass().merge(ic, deserialized, ic.getResult());
                helper.getDa().update(newResult);
                logger.info("Successfully merged result.");
            }
            helper.getDa().releaseLock();
        } catch (Exception e) {
            try {
                helper.getDa().releaseLock();
            } catch (StateServerException e1) {
                throw InvokeExceptionHelper.getInvokeException(ic, "Error releasing lock on result object", e);
            }
            throw InvokeExceptionHelper.getInvokeException(ic, "Error writing result object", e);
        }

    }

    /**
     * Appends this context's exceptions to the shared exception list object. Errors are logged
     * and not propagated.
     */
    private static void writeExceptions(InvokeContext ic) {

        ConcurrentAccessedObjectsHelper helper = new ConcurrentAccessedObjectsHelper(ic.getExceptionKey(), false, null);
        try {

            // Copied into a LinkedList, the type the merge step casts the stored object back to.
            LinkedList<InvokeException> exceptions = new LinkedList<InvokeException>(ic.getExceptions());
            byte[] object = helper.getOrCreateByteArray(true, ic.getInvokeTimeout(), exceptions);
            if (object == null || object.length == 0) {
                //exception object was created
                helper.getDa().update(exceptions);
            } else {
                try {
                    // The cast checks only that the stored object is a LinkedList; anything else
                    // raises ClassCastException and is replaced by this context's list alone.
                    LinkedList<InvokeException> deserialized = (LinkedList<InvokeException>) ObjectArray.deserialize(object, null);
                    deserialized.addAll(exceptions);
                    helper.getDa().update(deserialized);
                } catch (ClassCastException e) {
                    helper.getDa().update(exceptions);
                }
            }
            helper.getDa().releaseLock();
        } catch (Exception e) {
            // Errors are logged, not thrown, and releasing the lock is still attempted.
            logger.error("Error while writing exceptions. " + ic, e);
            try {
                helper.getDa().releaseLock();
            } catch (StateServerException e1) {
                logger.error("Error while writing exceptions.", e1);
            }

        }
    }
}
