package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Thrown when using a ReadOption of ReadThroughPoll where an object specified by key has not been loaded into the cache using a read through operation.
 * Applications will need to retry the read operation until an object is found, or until the application decides to stop trying.  
 * Note that it is not defined how much time passes between write behind invocations of  a key, so callers may need to 
 * delay before retrying the read operation.
 */
public class ReadThroughPendingException extends StateServerException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of <code>ReadThroughPendingException</code>
     */
    public ReadThroughPendingException() {
        super(StatusCodes.OBJ_READING);
    }



    /**
     * Creates an instance of <code>ReadThroughPendingException</code>
     */
    public ReadThroughPendingException(StateServerException e) {
        // The status is always OBJ_READING; e serves only as the cause.
        super(StatusCodes.OBJ_READING, e);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
        // A new wrapper ignores e's status code and message. It uses OBJ_READING and that code's
        // default message.
        if(e.getCreatedOnThread() == Thread.currentThread().hashCode())
        {
            return e;
        }

        //noinspection ThrowableResultOfMethodCallIgnored
        return new ReadThroughPendingException(e);
    }
}
