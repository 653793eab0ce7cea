package com.gallenia.soss.client.messaging;

/**
 * Interface for RequestHandlers that will retry requests in retryable situations (such as session closed or closing).
 */
interface RetryableRequestHandler extends RequestHandler {
    
    /**
     * Gets a retry sequence number that should be used for the session retrying the request.
     * To guarantee ongoing processing e.g. for a client, each client's retrySequenceNumbers must
     * increase.
     * 
     * @return
     *             A valid sequenceNumber for the connection's retries on this RequestHandler.
     */
    int getNewRetrySequenceNumber();

    /**
     * Indicates that this request should be retried on the new session specified.
     * @param newSession
     *              The new session the request should be retried on.
     */
    void retryRequest(int sequenceNumber, int newSession);

    /**
     * @return
     *          True if the request has not yet been retried, false otherwise.
     */
    boolean isRequestPending();
    
    /**
     * Returns the exception that caused this request to retry (e.g. a 
     * <code>TransportConnectionException</code>.
     * 
     * @return
     *              The exception that caused retry, or <code>null</code> is retry wasn't caused by
     *              an exception.
     */
    Exception getRetryCause();
    
    /**
     * Returns the number of times this request has been retried.
     * 
     * @return
     *             The retry number.
     */
    int getRetryCount();
    
    /**
     * Puts this RequestHandler back into the state it was in immediately after it was initially
     * created.
     */
    void reinitializeForRetry();

    /**
     * Indicates that this request should not be retried on another session, but failed and
     * returned to the caller.
     */
    void terminateRequest();
    
}
