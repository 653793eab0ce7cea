package com.gallenia.soss.client.da;

import com.gallenia.soss.client.messaging.StatusCodes;

/**
 * Exception that is thrown when an unsupported configuration attribute is specified
 */
public class RemoteStoreConfigurationException extends StateServerException {

    /**
     * Creates an instance of <code>RemoteStoreConfigurationException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param cause      The cause of the exception.
     */
    public RemoteStoreConfigurationException(StatusCodes statusCode, Throwable cause) {
        // Both constructors take a cause. This type has no form without one.
        super(statusCode, cause);
    }

    /**
     * Creates an instance of <code>RemoteStoreConfigurationException</code>.
     *
     * @param statusCode A description of the exception in the form of a status code.
     * @param message    A message describing the exception.
     * @param cause      The cause of the exception.
     */
    public RemoteStoreConfigurationException(StatusCodes statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

    @Override
    public StateServerException reWrap(StateServerException e) {
        // An exception created on this thread is returned unchanged. One from another thread is
        // wrapped in a new RemoteStoreConfigurationException that keeps e's status code and
        // message, with e as the cause, so the type is preserved across threads.
        if (e.getCreatedOnThread() == Thread.currentThread().hashCode()) {
            return e;
        }

        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
		RemoteStoreConfigurationException ex = new RemoteStoreConfigurationException(e.getStatusCode(), e.getMessage(), e);

        return ex;
    }

}
