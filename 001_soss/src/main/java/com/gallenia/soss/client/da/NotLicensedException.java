package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Thrown when StateServer libraries are called when no StateServer license exists.
 */
public class NotLicensedException extends StateServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates and instance of <code>NotLicensedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     */
    public NotLicensedException(StatusCodes statusCode) {
        super(statusCode);
    }

    /**
     * Creates and instance of <code>NotLicensedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     */
    public NotLicensedException(StatusCodes statusCode, String message) {
        super(statusCode, message);
    }

    /**
     * Creates and instance of <code>NotLicensedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The cause of the exception.
     */
    public NotLicensedException(StatusCodes statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    /**
     * Creates and instance of <code>NotLicensedException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     * @param cause      The cause of the exception.
     */
    public NotLicensedException(StatusCodes statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

    /**
     * Overridden so the result stays a NotLicensedException. The base version would return a plain
     * StateServerException.
     */
    @Override
    public StateServerException reWrap(StateServerException e) {
        // Thread identity is compared by Thread.hashCode(). If e was created on this thread, it is
        // returned with its original stack trace. Otherwise a new NotLicensedException keeps e's
        // status code and message, with e as the cause, so the traces of both threads survive.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }

        //noinspection ThrowableResultOfMethodCallIgnored
        return new NotLicensedException(e.getStatusCode(), e.getMessage(), e);
    }

}
