/*
 * A StateServerException subtype holding a StatusCodes value. It offers four constructors covering
 * message and cause.
 */
package com.gallenia.soss.client;

public class ServiceUnavailableException extends StateServerException {
    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(StatusCodes statusCode, String message, Throwable reason) {
        super(statusCode, message, reason);
    }

    public ServiceUnavailableException(StatusCodes statusCode, String message) {
        super(statusCode, message);
    }

    public ServiceUnavailableException(StatusCodes statusCode, Throwable reason) {
        super(statusCode, reason);
    }

    public ServiceUnavailableException(StatusCodes statusCode) {
        super(statusCode);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
        // Returns e itself when its creating thread's hash code equals the current thread's.
        // Otherwise it wraps e in a new instance with the same status and message.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        } else {
            return new ServiceUnavailableException(e.getStatusCode(), e.getMessage(), e);
        }
    }
}
