/*
 * The exception for StatusCodes.OBJ_READING, built with no message or cause.
 */
package com.gallenia.soss.client;

public class ReadThroughPendingException extends StateServerException {
    private static final long serialVersionUID = 1L;

    public ReadThroughPendingException() {
        super(StatusCodes.OBJ_READING);
    }
}
