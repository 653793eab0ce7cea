package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.StateServerChannelException;

/**
 * Exception thrown when a message can not be deserialized.
 */
public class MessageDeserializationException
        extends StateServerChannelException {

    /**
     * A fixed version ID keeps serialized instances readable across builds as long as the class
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a {@code MessageDeserializationException} with {@code null}
     * as its error detail message.
     */
    public MessageDeserializationException() {
    }

    /**
     * Constructs a {@code MessageDeserializationException} with the specified
     * detail message and cause.
     *
     * @param message the detail message
     * @param cause the cause of this exception
     */
    public MessageDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a {@code MessageDeserializationException} with the specified
     * detail message.
     *
     * @param message the detail message
     */
    public MessageDeserializationException(String message) {
        super(message);
    }

    /**
     * Constructs a {@code MessageDeserializationException} with the specified
     * cause.
     *
     * @param cause The cause of the exception.
     */
    public MessageDeserializationException(Throwable cause) {
        super(cause);
    }
}
