/*
 * A StateServerException subtype carrying a StatusCodes value. Its four constructors mirror the
 * parent's combinations of message and cause.
 */
package com.gallenia.soss.client;

public class NotLicensedException extends StateServerException {
    private static final long serialVersionUID = 1L;

    public NotLicensedException(StatusCodes statusCode) {
        super(statusCode);
    }

    public NotLicensedException(StatusCodes statusCode, String message) {
        super(statusCode, message);
    }

    public NotLicensedException(StatusCodes statusCode, Throwable reason) {
        super(statusCode, reason);
    }

    public NotLicensedException(StatusCodes statusCode, String message, Throwable reason) {
        super(statusCode, message, reason);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
        // Returns e unchanged if it was created on this thread, compared by thread hash code.
        // Otherwise it wraps e in a new instance, which captures the current thread's stack.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        } else {
            return new NotLicensedException(e.getStatusCode(), e.getMessage(), e);
        }
    }
}
