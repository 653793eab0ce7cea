package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Thrown when the <code>DataAccessor.Read</code> operation fails because the object does not
 * exist in the cache.
 */
public class ObjectNotFoundException extends StateServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates and instance of <code>ObjectNotFoundException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     * @param cause      The cause of the exception.
     */
    public ObjectNotFoundException(StatusCodes statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

    /**
     * Creates and instance of <code>ObjectNotFoundException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The message describing the exception.
     */
    public ObjectNotFoundException(StatusCodes statusCode, String cause) {
        super(statusCode, cause);
    }

    /**
     * Creates and instance of <code>ObjectNotFoundException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The cause of the exception.
     */
    public ObjectNotFoundException(StatusCodes statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    /**
     * Creates and instance of <code>ObjectNotFoundException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     */
    public ObjectNotFoundException(StatusCodes statusCode) {
        super(statusCode);
    }

    /**
     * Overridden so that rewrapping keeps the ObjectNotFoundException type.
     */
    @Override
    public StateServerException reWrap(StateServerException e) {
        // If e was created on this thread, it is returned as is. Otherwise a fresh
        // ObjectNotFoundException is created on this thread, carrying e's status code and message,
        // with e as the cause so the original trace is not lost.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }

        //noinspection ThrowableResultOfMethodCallIgnored
        return new ObjectNotFoundException(e.getStatusCode(), e.getMessage(), e);
    }
}
