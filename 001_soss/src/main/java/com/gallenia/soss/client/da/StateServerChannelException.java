package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Every constructor fixes the status code to CANT_ACCESS. Interrupts and wrapped failures from the
 * futures arrive as this type.
 */
public class StateServerChannelException extends StateServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of <code>StateServerChannelException</code>.
     */
    public StateServerChannelException() {
        super(StatusCodes.CANT_ACCESS);
    }

    /**
     * Creates an instance of <code>StateServerChannelException</code>.
     *
     * @param message A message describing the exception.
     */
    public StateServerChannelException(String message) {
        super(StatusCodes.CANT_ACCESS, message);
    }

    /**
     * Creates an instance of <code>StateServerChannelException</code>.
     *
     * @param cause The cause of the exception.
     */
    public StateServerChannelException(Throwable cause) {
        super(StatusCodes.CANT_ACCESS, cause);
    }

    /**
     * Creates an instance of <code>StateServerChannelException</code>.
     *
     * @param message A message describing the exception.
     * @param cause   The cause of the exception.
     */
    public StateServerChannelException(String message, Throwable cause) {
        super(StatusCodes.CANT_ACCESS, message, cause);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }
        // The new wrapper keeps e's message and chains e as the cause, but its status is
        // CANT_ACCESS whatever e's status was.
        return new StateServerChannelException(e.getMessage(), e);
    }
}
