package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.ObjectDisposition;

/**
 * Dispositions an async event can be given, each with the integer sent to the server in an async
 * request header.
 */
public enum AsyncEventResponse {
    CLMSG_ASYNC_NULL(0),
    CLMSG_ASYNC_SAVE(1),
    CLMSG_ASYNC_REMOVE(2),
    CLMSG_ASYNC_NOTHANDLED(3),
    CLMSG_ASYNC_INVOKESTARTED(4);

    private int _value;

    AsyncEventResponse(int value) {
        this._value = value;
    }

    public int value() {
        return _value;
    }

    /**
     * Maps Save, Remove and NotHandled to the matching response; any other disposition throws
     * AssertionError, so nothing maps to NULL or INVOKESTARTED.
     */
    public static AsyncEventResponse fromObjectDisposition(ObjectDisposition disposition) {
        switch (disposition) {
            case Save:
                return CLMSG_ASYNC_SAVE;
            case Remove:
                return CLMSG_ASYNC_REMOVE;
            case NotHandled:
                return CLMSG_ASYNC_NOTHANDLED;
            default:
                throw new AssertionError("unknown ObjectDisposition: " + disposition);
        }
    }
}
