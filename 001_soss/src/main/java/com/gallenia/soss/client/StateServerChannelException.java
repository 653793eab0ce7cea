/*
 * A StateServerException whose status is always CANT_ACCESS. The constructors vary only in message
 * and cause.
 */
package com.gallenia.soss.client;

public class StateServerChannelException extends StateServerException {
    private static final long serialVersionUID = 1L;

    public StateServerChannelException() {
        super(StatusCodes.CANT_ACCESS);
    }

    public StateServerChannelException(String message) {
        super(StatusCodes.CANT_ACCESS, message);
    }

    public StateServerChannelException(Throwable reason) {
        super(StatusCodes.CANT_ACCESS, reason);
    }

    public StateServerChannelException(String message, Throwable reason) {
        super(StatusCodes.CANT_ACCESS, message, reason);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
       // Same-thread exceptions pass through. Others are wrapped, and the status is set again to
       // CANT_ACCESS by the constructor rather than copied from e.
       if(e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
           return e;
       } else {
           return new StateServerChannelException(e.getMessage(), e);
       }
    }
}
