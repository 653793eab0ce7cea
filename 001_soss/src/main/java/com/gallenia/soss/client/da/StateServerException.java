package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Every constructor records the creating thread's hashCode(). reWrap compares it with the current
 * thread's to tell whether an exception crossed threads.
 */
public class StateServerException extends Exception implements ReWrappableException<StateServerException> {
    private static final long serialVersionUID = 1L;

    private StatusCodes _statusCode = null;
    private int _createdOnThreadId;

    /**
     * Creates an instance of <code>StateServerException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     */
    public StateServerException(StatusCodes statusCode) {
        // The constructors that take their message from statusCode need a non-null statusCode.
        // Those given a message accept null and leave getStatusCode() returning null.
        super(statusCode.getMessage());
        this._createdOnThreadId = Thread.currentThread().hashCode();
        this._statusCode = statusCode;
    }

    /**
     * Creates an instance of <code>StateServerException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     */
    public StateServerException(StatusCodes statusCode, String message) {
        super(message);
        this._createdOnThreadId = Thread.currentThread().hashCode();
        this._statusCode = statusCode;
    }

    /**
     * Creates an instance of <code>StateServerException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The cause of the exception.
     */
    public StateServerException(StatusCodes statusCode, Throwable cause) {
        super(statusCode.getMessage(), cause);
        this._createdOnThreadId = Thread.currentThread().hashCode();
        this._statusCode = statusCode;
    }

    /**
     * Creates an instance of <code>StateServerException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     * @param cause      The cause of the exception.
     */
    public StateServerException(StatusCodes statusCode, String message, Throwable cause) {
        super(message, cause);
        this._createdOnThreadId = Thread.currentThread().hashCode();
        this._statusCode = statusCode;
    }

    /**
     * Gets the status code of the StateServerException.
     *
     * @return The status code.
     */
    public StatusCodes getStatusCode() {
        return _statusCode;
    }

    /**
     * Gets the hash code of the thread which created the exception.
     *
     * @return The hash code of the thread which created the exception.
     */
    protected int getCreatedOnThread() {
        return _createdOnThreadId;
    }

    /**
     * Constructs a new exception of the same type, where the original is the cause
     *
     * @param e The exception that caused the creation of the new exception.
     * @return The newly re-created exception with the specified cause.
     */
    public StateServerException reWrap(StateServerException e) {


        // On the same thread, e is returned unchanged, keeping its own stack trace. On another
        // thread, a new exception created here keeps e's status code and message and chains e as
        // the cause, so the traces of both threads are kept. This base version always yields a
        // plain StateServerException, so subclasses override it to keep their own type.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }

        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
		StateServerException ex = new StateServerException(e.getStatusCode(), e.getMessage(), e);

        return ex;
    }

}
