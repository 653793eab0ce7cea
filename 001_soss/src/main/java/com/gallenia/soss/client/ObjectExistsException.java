/*
 * A StateServerException subtype carrying a StatusCodes value. Its constructors forward every
 * combination of message and cause to the parent.
 */
package com.gallenia.soss.client;

public class ObjectExistsException extends StateServerException {
    private static final long serialVersionUID = 1L;

    public ObjectExistsException(StatusCodes statusCode) {
        super(statusCode);
    }

    public ObjectExistsException(StatusCodes statusCode, String message) {
        super(statusCode, message);
    }

    public ObjectExistsException(StatusCodes statusCode, Throwable reason) {
        super(statusCode, reason);
    }

    public ObjectExistsException(StatusCodes statusCode, String message, Throwable reason) {
        super(statusCode, message, reason);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
        // Passes e through when its recorded creating thread matches the current thread's hash
        // code. Otherwise it wraps e, keeping its status and message.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        } else {
            return new ObjectExistsException(e.getStatusCode(), e.getMessage(), e);
        }
    }
}
