package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Thrown whenever a <code>DataAccessor.Read</code> fails because the object is 
 * locked from another <code>DataAccessor.Read</code> operation. 
 * Also thrown by the <code>DataAccessor.Write</code> operation when 
 * a <code>FailIfLockNotOwned</code> is specified.
 */
public class ObjectLockedException extends StateServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates and instance of <code>ObjectLockedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     */
    public ObjectLockedException(StatusCodes statusCode) {
        super(statusCode);
    }

    /**
     * Creates and instance of <code>ObjectLockedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     */
    public ObjectLockedException(StatusCodes statusCode, String message) {
        super(statusCode, message);
    }

    /**
     * Creates and instance of <code>ObjectLockedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The cause of the exception.
     */
    public ObjectLockedException(StatusCodes statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    /**
     * Creates and instance of <code>ObjectLockedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     * @param cause      The cause of the exception.
     */
    public ObjectLockedException(StatusCodes statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

    /**
     * Overridden so that a rewrapped exception keeps the ObjectLockedException type that callers
     * catch.
     */
    @Override
    public StateServerException reWrap(StateServerException e) {
        // The same thread, judged by Thread.hashCode(), gets e back unchanged. A different thread
        // gets a new ObjectLockedException that copies e's status code and message and chains e as
        // the cause, so both stack traces are kept.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }
        //noinspection ThrowableResultOfMethodCallIgnored
        return new ObjectLockedException(e.getStatusCode(), e.getMessage(), e);
    }
}
