/*
 * A StateServerException subtype holding a StatusCodes value. Its constructors pass every message
 * and cause combination straight to the parent.
 */
package com.gallenia.soss.client;

public class ObjectNotFoundException extends StateServerException {
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(StatusCodes statusCode, String message, Throwable reason) {
        super(statusCode, message, reason);
    }

    public ObjectNotFoundException(StatusCodes statusCode, String message) {
        super(statusCode, message);
    }

    public ObjectNotFoundException(StatusCodes statusCode, Throwable reason) {
        super(statusCode, reason);
    }

    public ObjectNotFoundException(StatusCodes statusCode) {
        super(statusCode);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
        // Thread identity is compared by hash code. A foreign-thread exception is wrapped with its
        // status and message so the current stack is recorded.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        } else {
            return new ObjectNotFoundException(e.getStatusCode(), e.getMessage(), e);
        }
    }
}
