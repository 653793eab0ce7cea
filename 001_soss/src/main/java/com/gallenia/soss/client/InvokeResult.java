package com.gallenia.soss.client;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.InvokeReply;
import com.gallenia.soss.client.util.CustomSerializerMap;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * InvokeResult holds the outcome of a single invocation operation: the number of successful
 * responses, the number of failed responses, the errors of failed responses and the result
 * of the operation.
 *
 * @param <R> Type of result object
 */

public class InvokeResult<R> implements Serializable {
    private int numSuccessful;
    private int numFailed;
    private LinkedList<InvokeException> errors;
    private R result;

    /**
     * Counts are copied from the reply as they are. The result comes either inline from an SMI
     * reply or from the store under the result key. Any failure to read it leaves the result null,
     * exactly as when no result exists.
     */
    public InvokeResult(InvokeReply reply) throws StateServerException {
        this.numSuccessful = reply.getNumSuccessful();
        this.numFailed = reply.getNumFailed();
        if (reply.isSMIReply()) {
            try {
                this.result = (R) reply.getSMIResult();
            } catch (Exception e) {
                this.result = null;
            }
        } else {
            try {
                StateServerKey resultKey = reply.getResultKey();
                if (resultKey != null) {
                    //try to get a result only if key is not null
                    DataAccessor resultDa = new DataAccessor(resultKey);
                    resultDa.setCustomSerializer(CustomSerializerMap.getInstance().get(reply.getAppId()));
                    this.result = (R) resultDa.readObject();
                    // The stored result is deleted after it is read, so a second read from the
                    // same key finds nothing.
                    resultDa.delete();
                } else {
                    this.result = null;
                }
            } catch (Exception e) {
                this.result = null;
            }
        }

        // Exceptions are fetched only when some response failed. Otherwise, and on any read
        // failure, errors stays null.
        if (numFailed > 0) {
            try {
                DataAccessor exceptionsDa = new DataAccessor(reply.getExceptionsKey());
                errors = (LinkedList<InvokeException>) exceptionsDa.readObject();
                exceptionsDa.delete();
            } catch (Exception e) {
                errors = null;
            }
        }
    }

    /**
     * Returns the number of successful responses
     *
     * @return number of successful responses
     */
    public int getNumSuccessful() {
        return numSuccessful;
    }

    /**
     * Returns the number of failed responses
     *
     * @return number of failed responses
     */
    public int getNumFailed() {
        return numFailed;
    }

    /**
     * Returns a list of exceptions that happened to failed responses
     *
     * @return a list of exceptions, or null if there are none or they could not be read
     */
    public List<InvokeException> getErrors() {
        return errors;
    }

    /**
     * Returns the result of the invocation
     *
     * @return the result, or null if there is none or it could not be read
     */
    public R getResult() {
        return result;
    }
}
