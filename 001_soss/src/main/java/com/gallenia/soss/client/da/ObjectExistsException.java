package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Thrown whenever StateServer attempts to create an object that already exists.
 */
public class ObjectExistsException extends StateServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates and instance of <code>ObjectExistsException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     */
    public ObjectExistsException(StatusCodes statusCode) {
        super(statusCode);
    }

    /**
     * Creates and instance of <code>ObjectExistsException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     */
    public ObjectExistsException(StatusCodes statusCode, String message) {
        super(statusCode, message);
    }

    /**
     * Creates and instance of <code>ObjectExistsException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The cause of the exception.
     */
    public ObjectExistsException(StatusCodes statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    /**
     * Creates and instance of <code>ObjectExistsException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     * @param cause      The cause of the exception.
     */
    public ObjectExistsException(StatusCodes statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

    /**
     * Overridden so that rewrapping still yields an ObjectExistsException rather than the base
     * type.
     */
    @Override
    public StateServerException reWrap(StateServerException e) {
        // An exception created on the current thread is returned unchanged. One from another
        // thread is wrapped in a new exception created here, so the stack trace shows this thread
        // and e remains reachable as the cause.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }

        // Status code and message are copied from e.
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
		ObjectExistsException ex = new ObjectExistsException(e.getStatusCode(), e.getMessage(), e);

        return ex;
    }
}
