/*
 * A package-private checked exception that the send methods of RequestHandler declare; on it the
 * channel releases the host's in-progress reload mark.
 */
package com.gallenia.soss.client.messaging;

class SessionClosingException extends Exception {
    private static final long serialVersionUID = 1L;

    public SessionClosingException() {
        super();
    }

    public SessionClosingException(String message) {
        super(message);
    }

    public SessionClosingException(Throwable cause) {
        super(cause);
    }

    public SessionClosingException(String message, Throwable cause) {
        super(message, cause);
    }
}
