package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Thrown when attempt to establish a connection to a StateServer
 * cache server fails and the maximum number of reconnection retries has
 * been reached.
 */
public class ServiceUnavailableException extends StateServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of <code>ServiceUnavailableException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     * @param cause      The cause of the exception.
     */
    public ServiceUnavailableException(StatusCodes statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

    /**
     * Creates an instance of <code>ServiceUnavailableException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The message describing the exception.
     */
    public ServiceUnavailableException(StatusCodes statusCode, String cause) {
        super(statusCode, cause);
    }

    /**
     * Creates an instance of <code>ServiceUnavailableException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The cause of the exception.
     */
    public ServiceUnavailableException(StatusCodes statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    /**
     * Creates an instance of <code>ServiceUnavailableException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     */
    public ServiceUnavailableException(StatusCodes statusCode) {
        super(statusCode);
    }

    /**
     * Overridden so that rewrapping keeps the ServiceUnavailableException type.
     */
    @Override
    public StateServerException reWrap(StateServerException e) {
        // Compared by Thread.hashCode(), so e is returned as is when raised on this thread.
        // Otherwise a new ServiceUnavailableException copies e's status code and message and
        // chains e as the cause, so the stack of both the failing thread and the current one is
        // kept.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }

        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
		ServiceUnavailableException ex = new ServiceUnavailableException(e.getStatusCode(), e.getMessage(), e);

        return ex;
    }
}
