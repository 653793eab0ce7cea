package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.ListenableFuture;
import com.gallenia.soss.client.da.StateServerChannelException;
import com.gallenia.soss.client.messaging.io.IoHandler;
import com.gallenia.soss.client.messaging.io.IoSession;
import com.gallenia.soss.client.messaging.messages.GetGatewayListRequest;
import com.gallenia.soss.client.messaging.messages.RegisterForEventsRequest;
import com.gallenia.soss.client.util.FutureImpl;
import com.gallenia.soss.client.util.NetUtils;
import com.gallenia.soss.client.util.ResourceAllocationValidator;
import com.gallenia.soss.client.util.ResourcePool;
import com.gallenia.soss.client.util.Stopwatch;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a request on an IoSession and handles its reply, timeouts and retries.
 */
public class ClientRequestHandler implements IoHandler, ResourceAllocationValidator, RetryableRequestHandler {

    /**
     * Used by waitUntilSessionClosed as 30 * 1000 = 30000 ms. If the session is still open after
     * that, an AssertionError is thrown.
     */
    private static final int SESSION_CLOSE_WAIT_SECONDS = 30;

    /**
     * Static counters shared by every handler in the JVM. The first handler gets id 1 and the
     * first request gets id 1.
     */
    private static final AtomicInteger _nextId = new AtomicInteger();
    private static final AtomicInteger _nextRequestId = new AtomicInteger();

    private static final boolean _logRequests = false;

    /**
     * In resetState, a request whose stopwatch shows more than 12000 ms is logged at warn level.
     */
    private static final long _warnIfRequestTakesLongerThanMillis = 12000;

    /**
     * Shared by all handlers. A handler is added in sendRequest and removed in resetState. Here
     * the set is only read to log pending requests.
     */
    private static final Set<RequestHandler> _activeRequests = Collections.synchronizedSet(new HashSet<RequestHandler>());

    /**
     * A numeric identifier for this handler to assist debugging.
     */
    private final int _id;

    /**
     * Stays 0 until the first send. messageReceived compares it before and after setComplete to
     * see whether a new request was started on this handler.
     */
    private int _requestId = 0;

    /**
     * Must be 1 while a request is in use. sessionClosed also accepts 0 for a pooled handler, and
     * any other value is an assertion failure.
     */
    private final AtomicInteger _useCount = new AtomicInteger();

    /**
     * Restarted on every send and retry. The timeout checks and the slow-request warning measure
     * from the latest start.
     */
    private final Stopwatch _stopwatch = new Stopwatch();

    protected final Logger _logger = LogManager.getLogger(getClass());

    private final ResourcePool<ClientRequestHandler> _handlerPool;
    private final GatewayVersionMonitor _gatewayVersionMonitor;

    /**
     * Only the retry holding the latest number from getNewRetrySequenceNumber may resend. Retries
     * with older numbers return without sending.
     */
    private final AtomicInteger _retrySequenceNumber = new AtomicInteger();

    /**
     * The IoSession currently associated with this request.
     */
    private IoSession _session = null;

    /**
     * The address of the gateway that received this request.
     */
    private SocketAddress _hostAddress = null;

    /**
     * Set when a timeout closes the session. sessionClosed only uses it to pick a log level.
     */
    private boolean _isIdle = false;
    /**
     * Starts true, so a new handler counts as closing until sessionOpened runs.
     */
    private boolean _isClosed = true;

    /**
     * The client application's request and reply.
     */
    private StateServerRequest<?> _request = null;
    /**
     * Set at most once per request through setReply. It is released by resetState or
     * reinitializeForRetry.
     */
    private StateServerReply<?> _reply = null;

    /**
     * The future used to asynchronously notify an application thread of completion of request processing.
     */
    public ReplyFuture<?> _future = null;

    /**
     * Information about the current number of retries and the cause for the most recent retry.
     */
    private int _retryCount = 0;
    /**
     * Non-null means the request failed with an IOException and a retry is expected. While it is
     * set, messageReceived closes the session instead of returning the handler to the pool.
     */
    private Exception _retryCause = null;

    /**
     * The latch for async requests: counted down when the request is sent.
     */
    private CountDownLatch _asyncLatch = null;

    /**
     * A handler without a pool starts with use count 1, the value sessionClosed and
     * reinitializeForRetry expect for a handler in use.
     */
    public ClientRequestHandler(ResourcePool<ClientRequestHandler> handlerPool, GatewayVersionMonitor gatewayVersionMonitor) {
        this._id = _nextId.incrementAndGet();
        this._handlerPool = handlerPool;

        this._gatewayVersionMonitor = gatewayVersionMonitor;

        if (handlerPool == null)
            _useCount.incrementAndGet();
    }

    @Override
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendRequest(Q request) throws SessionClosingException {
        return sendRequest(request, true);
    }

    @Override
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendRequestAsync(Q request) throws SessionClosingException {
        return sendRequest(request, false);
    }

    /**
     * Only one request at a time; a second call before completion throws IllegalStateException.
     * State is captured under the lock, but the send and the latch wait happen outside it.
     * messageSent needs the lock to count the latch down, so waiting inside the lock would never
     * return.
     */
    private <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendRequest(Q request, boolean doSynchronously) throws SessionClosingException {
        final ReplyFuture<Y> future;
        final IoSession session;
        final CountDownLatch asyncLatch;

        synchronized (this) {
            if (_future != null)                                            // Could be a duplicate
                throw new IllegalStateException("Already processing a message" + _future);

            // If the session is closing but not yet closed, this waits for the close to finish
            // before throwing. The caller always gets SessionClosingException either way.
            if (this.hasStartedClosing()) {                                 // Could be a race with an session idle / sessionClosed event
                if (!this.hasFinishedClosing() && this.getSession() != null) {
                    try {
                        this.getSession().getCloseFuture().get();
                    } catch (Exception e) {
                        _logger.info("sendRequest(" + this + ") Extracted throwable from closing session:", e);
                        throw new SessionClosingException("Session has been previously marked as closed.", e);
                    }
                }
                throw new SessionClosingException("Session has been previously marked as closed.");    // Propagate it up to the caller.
            }

            // Must be assigned before the ReplyFuture is built, because the future's constructor
            // copies _requestId.
            _requestId = _nextRequestId.incrementAndGet();

            _request = request;
            future = new ReplyFuture<Y>();
            _future = future;

            _activeRequests.add(this);

            if (!doSynchronously)
                _asyncLatch = new CountDownLatch(1);

            session = _session;
            asyncLatch = _asyncLatch;

            _stopwatch.start();
        }

        if (doSynchronously) {
            session.syncSendReceive(request);
        } else {
            session.asyncSendReceive(request);

            try {                                                           // Wait until the request has been sent
                // Counted down by messageSent. On interrupt the future is failed and the session
                // closed.
                asyncLatch.await();
            } catch (final InterruptedException e) {
                this.setException(e);                                       // Set an error on the future
                session.close();
            }
        }

        return future;
    }

    @Override
    public boolean hasStartedClosing() {
        final boolean closing;
        synchronized (this) {
            // A missing session counts as closing. This covers both before sessionOpened and after
            // sessionClosed.
            closing = _isClosed || (_session == null) || _session.isClosing();
        }
        return closing;
    }

    /**
     * Returns true if the underlying session is closed.
     *
     * @return true if the session is closed.
     */
    @Override
    public boolean hasFinishedClosing() {
        synchronized (this) {
            return _isClosed;
        }
    }

    /**
     * Returns the exception which caused the last retry to occur.
     *
     * @return The most recent exception that caused a retry.
     */
    @Override
    public Exception getRetryCause() {
        // Waits for the close first. setException records the cause and closes the session, and
        // the cause is read only after sessionClosed has run.
        waitUntilSessionClosed();
        return _retryCause;
    }

    /**
     * Keeps the first cause. Later calls have no effect until the cause is cleared.
     */
    protected void setRetryCause(final Exception cause) {
        if (_retryCause == null) {
            _retryCause = cause;
        }
    }

    /**
     * Get the number of retries for this request.
     *
     * @return the number of retries for this request
     */
    @Override
    public int getRetryCount() {
        return _retryCount;
    }

    /**
     * Answers true if a request is still pending.
     * If the session is not closed on entry, waits (for up to a fixed timeout) until the session closes before checking
     * for active requests.
     *
     * @return true if a request is still pending
     */
    @Override
    public boolean isRequestPending() {
        final boolean isActive;
        synchronized (this) {
            waitUntilSessionClosed();
            isActive = _future != null;
        }

        RequestHandler[] activeRequests = new RequestHandler[_activeRequests.size()];
        activeRequests = _activeRequests.toArray(activeRequests);
        _logger.debug("isRequestPending({}) Returns: {}; Active requests: {}", this, isActive, Arrays.toString(activeRequests));

        return isActive;
    }

    /**
     * Called while holding the lock. wait() releases the monitor, so sessionClosed can enter, set
     * _isClosed and notifyAll. A single wait is made, so an early wakeup without a close ends in
     * AssertionError.
     */
    private synchronized void waitUntilSessionClosed() {
        if (!_isClosed) {
            _logger.debug("waitUntilSessionClosed({}) Session is not closed; waiting for up to {} seconds.",
                    this, SESSION_CLOSE_WAIT_SECONDS);
            try {
                wait(SESSION_CLOSE_WAIT_SECONDS * 1000);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
            _logger.debug("waitUntilSessionClosed({}) Done waiting. isClosed: {}", this, _isClosed);
            if (!_isClosed) {
                throw new AssertionError("Session close still pending after " + SESSION_CLOSE_WAIT_SECONDS + " seconds.");
            }
        }
    }

    /**
     * Clears the retry cause and any reply so the pending request can be retried.
     */
    @Override
    public synchronized void reinitializeForRetry() {
        // Preconditions: the session is closed, the request and its future are still pending, the
        // use count is 1, and a retry cause is present. The future is kept so the retried request
        // completes it.
        waitUntilSessionClosed();

        if (_request == null) {
            throw new AssertionError("reinitializeForRetry: No request is pending.");
        }
        if (_future == null) {
            throw new AssertionError("reinitializeForRetry: No async operation is pending.");
        }
        if (_useCount.get() != 1) {
            throw new AssertionError("reinitializeForRetry: Unexpected useCount: " + _useCount.get());
        }
        if (_retryCause == null) {
            throw new AssertionError("reinitializeForRetry: No retryCause.");
        }

        _retryCause = null;
        if (_reply != null) {
            _reply.releaseResources();
            _reply = null;
        }

        _logger.debug("reinitializeForRetry({}) Handler reinitialized.", this);
    }

    /**
     * Resends the current request on the current session, unless another retry with a newer sequence number
     * has already started.
     */
    @Override
    public void retryRequest(final int newRetryCount, final int retrySequenceNumber) {
        final IoSession session;
        final StateServerRequest<?> request;

        synchronized (this) {
            if (retrySequenceNumber != _retrySequenceNumber.get()) {
                _logger.debug("retryRequest({}) Another retry thread already started. Exiting silently.", this);
                return;
            }

            _retryCount = newRetryCount;

            session = _session;
            request = _request;

            _logger.warn("retryRequest({}) Sending retry #{}.", this, newRetryCount);

            _stopwatch.start();
        }

        // Sent outside the lock, as in sendRequest, so session callbacks can take the lock
        // meanwhile.
        session.syncSendReceive(request);
    }

    /**
     * Retries are exhausted: fails the pending request with an IOException carrying the last retry cause.
     */
    @Override
    public void terminateRequest() {
        waitUntilSessionClosed();

        final ReplyFuture<?> localCopy = _future;

        final Exception lastRetryCause = _retryCause;
        final Exception cause = new IOException("Request retries exhausted.");
        if (lastRetryCause != null) {
            cause.initCause(lastRetryCause);
        } else {
            _logger.error("terminateRequest({}) No retry cause.", this);
        }

        // setExceptionIfActive succeeds only for the first completion. If the future was already
        // completed, the state is not reset and the handler is not destroyed.
        if (localCopy != null && localCopy.setExceptionIfActive(cause)) {
            if (!(lastRetryCause instanceof EventRegistrationRefusedException))
                _logger.info("terminateRequest({}) Terminating request.", this);

            resetState();

            if (_handlerPool != null) {
                _logger.debug("terminateRequest({}) Destroying resource.", this);
                _handlerPool.destroyResource(this);
            }
        }
    }

    @Override
    public void sessionOpened(final IoSession session) {
        synchronized (this) {
            // A handler may be opened only when it has no current session; otherwise checkSession
            // throws.
            checkSession(null);

            setSession(session);
            _hostAddress = session.getRemoteAddress();
            _isIdle = false;
            _isClosed = false;
        }
    }

    @Override
    public void sessionIdle(final IoSession session) {
        synchronized (this) {
            checkSession(session);

            // The cast applies to the milliseconds before dividing. For example, 45999 ms becomes
            // 45 seconds.
            final int elapsedSeconds = (int) _stopwatch.getElapsedMillis() / 1000;
            final boolean isSessionIdle = elapsedSeconds >= session.getIdleTimeoutSeconds();
            final boolean isActive = _future != null;

            // An active session that times out is failed with an exception so that the request is retried.
            if (isSessionIdle && isActive) {
                _logger.warn("sessionIdle({}) Active session timed out. Forcing an exception and closing session. Retries expected.", this);
                _isIdle = true;
                this.setException(new IOException("Request time exceeded session idle limit. Server: '" + NetUtils.formatHostAddress(this.getHostAddress()) + "'; Request: '" + _request + "'"));
                session.close();
            } else if (isSessionIdle) {
                _logger.debug("sessionIdle({}) Inactive session timed out. Closing session.", this);
                _isIdle = true;
                session.close();                                // Leads to sessionClosed
            } else if (isActive) {
                _logger.debug("sessionIdle({}) Delayed until subsequent request started. Ignoring.", this);
            } else {
                _logger.debug("sessionIdle({}) Delayed until subsequent request completed. Ignoring.", this);
            }
        }
    }

    @Override
    public void messageSent(final IoSession session, final Object message) {
        synchronized (this) {
            checkSession(session);

            // Only an async send creates this latch; resetState clears it.
            if (_asyncLatch != null)
                _asyncLatch.countDown();
        }

    }

    @Override
    public void messageTimeout(final IoSession session) {
        synchronized (this) {
            checkSession(session);

            final int elapsedSeconds = (int) _stopwatch.getElapsedMillis() / 1000;
            final boolean hasCurrentRequestTimedOut = elapsedSeconds >= session.getRequestTimeoutSeconds();
            final boolean isActive = _future != null;

            // An active request that times out is an error; otherwise, this is just late notification of completion
            if (hasCurrentRequestTimedOut && isActive) {
                _logger.warn("messageTimeout({}) Active request timed out. Forcing an exception and closing session.", this);
                _isIdle = true;
                // setException unwraps this exception. If its cause is an IOException the request
                // is retried; with no cause, this exception itself fails the future.
                this.setException(new StateServerChannelException("Request time exceeded access limit. Server: '" + NetUtils.formatHostAddress(this.getHostAddress()) + "'; Request: '" + _request + "'"));
                session.close();
            } else if (hasCurrentRequestTimedOut) {         // A request can switch between active and inactive while it's timing out, or vice versa
                _logger.debug("messageTimeout({}) Request timed out while simultaneously completing. Ignoring.", this);
            } else if (isActive) {
                _logger.debug("messageTimeout({}) Delayed until subsequent request started. Ignoring.", this);
            } else {
                _logger.debug("messageTimeout({}) Delayed until subsequent request completed. Ignoring", this);
            }
        }

    }

    @Override
    public void messageReceived(final IoSession session, final Object message) {

        // Read before setComplete, which may start another request on this handler and change
        // _requestId.
        final int initialRequestId = _requestId;

        checkSession(session);

        setComplete(message);

        if (initialRequestId != _requestId) {
            // A gateway list request was chained on to the completed request; the handler is still in use.
            _logger.debug("messageReceived({}) Gateway list update chained on to previous request {}. Handler not released.",
                    this, initialRequestId);
        } else if ((_handlerPool != null)           // Happy case - release this resource
                && (_retryCause == null)            // No retry pending
                && !hasStartedClosing())            // Session not closing
            _handlerPool.releaseResource(this);
        else {                                      // Can't use an open session after a retry
            // sessionClosed then decides whether the handler is destroyed.
            session.close();            // Cause the session to be released when session closed is called.
        }

    }

    @Override
    public void exceptionCaught(final IoSession session, final Throwable cause) {
        try {
            synchronized (this) {
                // After close, _session is null, so a late exception must expect null.
                if (!hasFinishedClosing())
                    checkSession(session);
                else {
                    // After close the session is set to null, but we may still be notified of exceptions.
                    checkSession(null);
                }
            }

            _logger.warn("exceptionCaught(" + this + ") Closing session.", cause);
            if (cause instanceof AssertionError)
                _logger.error("exceptionCaught(" + this + ") Stack trace: ", cause);

            // IOExceptions lead to a retry; other exceptions fail the request.
            this.setException(cause);

            session.close();
        } catch (final Throwable th) {
            _logger.warn("exceptionCaught(" + this + ") Handling of '" + cause + "' failed.", th);
        }

    }

    @Override
    public void sessionClosed(final IoSession session) {
        try {
            final boolean isActive;
            final boolean isIdle;
            final Exception retryCause;
            final int useCount;

            synchronized (this) {
                checkSession(session);

                isActive = _future != null;
                isIdle = _isIdle;
                retryCause = _retryCause;
                useCount = _useCount.get();
            }

            /* useCount is either zero, one or something else:
            *     Zero is only valid for a pooled session, which is destroyed.
            *     One is expected for a session in use.
            *     Any other value is an error. */

            if (useCount == 0) {                                            // Inactive pooled session
                if (_handlerPool == null) {
                    final String msg = "Inactive non-pooled session closed with invalid useCount 0.";
                    _logger.error("sessionClosed({}) {}", this, msg);
                    throw new AssertionError(msg);
                } else {
                    _logger.debug("sessionClosed(" + this + ") Inactive pooled session closed. Destroying resource.");
                    _handlerPool.destroyResource(this);
                }
            } else if (useCount != 1) {                                     // Invalid use count
                final String msg = "Session closed with invalid useCount " + useCount + ".";
                _logger.error("sessionClosed({}) {}", this, msg);
                if (_handlerPool != null)
                    _handlerPool.destroyResource(this);
                throw new AssertionError(msg);
            } else if (isActive) {                                      // A closing session with an active request
                // The forced IOException records a retry cause through setException and leaves the
                // future pending for the retry.
                if (retryCause == null) {
                    _logger.warn("sessionClosed(" + this + ") Session closed with an active waiter but no exception. Forcing an IOException. Retries expected.");
                    this.setException(new IOException("Connection closed by server."));
                } else if ((_request == null) || (_request instanceof RegisterForEventsRequest)) {
                    _logger.debug("eventRegistrationRetry = sessionClosed(" + this + ") Session closed while holding failed request. Retries expected.");
                } else {
                    _logger.info("sessionClosed(" + this + ") Session closed while holding failed request. Retries expected.");
                }
            } else if (_handlerPool == null) {                          // An inactive non-pooled session
                _logger.debug("sessionClosed(" + this + ") Inactive non-pooled session closed.");
            } else {                                                    // Normal case - a closing session with no active request

                if (!isIdle) {
                    _logger.info("sessionClosed(" + this + ") Inactive non-idle pooled session closed with no thread waiting on the request - expected when retrying requests on alternate hosts. retryCause = '" + retryCause + "'. Destroying resource.");
                } else {
                    _logger.debug("sessionClosed(" + this + ") Inactive idle pooled session closed with no thread waiting on the request. Destroying resource.");
                }

                _handlerPool.destroyResource(this);
            }
        } finally { // Always clear the session and wake threads waiting for the close.
            synchronized (this) {
                setSession(null);

                _isClosed = true;
                this.notifyAll();
            }
        }
    }

    @Override
    public void setException(final Throwable th) {
        // Read once into a local copy; the field is read without the lock.
        final ReplyFuture<?> localCopy = _future;

        if (localCopy != null) {
            Throwable cause = th;

            // Unwraps one level only. If there is no cause, the original exception is used.
            if (cause instanceof StateServerChannelException || cause instanceof ExecutionException) {
                // extract the actual underlying exception for these cases
                cause = cause.getCause();
                if (cause == null) {
                    cause = th;
                }
            }

            // An IOException never completes the future here. It overwrites the retry cause and
            // closes the session. Any other exception completes the future once and resets the
            // handler.
            if (cause instanceof IOException) {                             // It may be necessary to retry in this case

                if (!(cause instanceof EventRegistrationRefusedException))
                    _logger.info("setException({}) Communication failure; retries expected.  Cause: {}", this, th);

                _retryCause = (Exception) cause;
                final IoSession session = getSession();
                if (session != null) {
                    session.close();
                }


            } else if (localCopy.setExceptionIfActive(cause)) {
                resetState();
            }
        }
    }

    /**
     * Throws if a request is active. The session is closed even when the handler is already marked
     * closed.
     */
    void close() {
        synchronized (this) {
            if (_future != null)
                throw new AssertionError("close(" + this + ") Called with active waiter - not supported.");
            if (hasFinishedClosing())
                _logger.debug("close(" + this + ") Called on an already-closed handler."); // still have to call close in case the session is in the process of closing

        }
        final IoSession session = getSession();
        if (session != null) {
            session.close();
        }
    }

    /**
     * Notify the pending Future of completion of the request and return the response to the caller.
     *
     * @param message The received message.
     */
    protected void setComplete(final Object message) {
        final StateServerReply<?> reply = (StateServerReply<?>) message;
        final ReplyFuture<? extends StateServerReply<?>> localCopy = _future;

        if (localCopy != null) {
            if (localCopy.setCompleteIfActive(reply)) {
                // A null reply reports gateway version 0.
                final int newGatewayVersion = reply == null ? 0 : reply.getGatewayVersion();

                final StateServerRequest<?> request = _request;

                // Reset before the gateway update so _future is null and a chained request can be
                // sent on this handler. Otherwise sendRequest would throw "Already processing".
                resetState();

                if (_gatewayVersionMonitor != null && !(request instanceof GetGatewayListRequest)) // gateway list requests don't trigger another gateway list update
                    _gatewayVersionMonitor.updateGatewayList(this, newGatewayVersion);
            }
        }
    }

    /**
     * Reset the state of the handler and release the request and reply.
     */
    protected void resetState() {
        // Releases the request and reply and removes the handler from the active set. Calling it
        // again after a reset changes nothing.
        synchronized (this) {
            if (_retryCount > 0) {
                _logger.warn("resetState(" + this + ") Retried request complete.");
            }

            if (_future != null) {
                final String msg = "resetState({}) Request completed in {}.";
                if (_stopwatch.getElapsedMillis() > _warnIfRequestTakesLongerThanMillis) {
                    _logger.warn(msg, this, _stopwatch);
                }
            }

            _future = null;
            _retryCause = null;
            _retryCount = 0;
            if (_asyncLatch != null)
                _asyncLatch.countDown();
            _asyncLatch = null;

            if (_request != null) {
                _request.releaseResources();
                _request = null;
            }

            if (_reply != null) {
                _reply.releaseResources();
                _reply = null;
            }

            _activeRequests.remove(this);
        }
    }

    @Override
    public StateServerRequest<?> getRequest() {
        synchronized (this) {
            if (_request == null)
                throw new IllegalStateException("Request for the current request not established or already released.");

            return _request;
        }
    }

    @Override
    public void setReply(final StateServerReply<?> reply) {
        synchronized (this) {
            // One reply per request; it is cleared by resetState or reinitializeForRetry.
            if (_reply != null)
                throw new IllegalStateException("Reply for the current request already established.");

            _reply = reply;
        }
    }

    @Override
    public SocketAddress getHostAddress() {
        return _hostAddress;
    }

    @Override
    public int incrementUseCount() {
        return _useCount.incrementAndGet();
    }

    @Override
    public int decrementUseCount() {
        final int newUseCount = _useCount.decrementAndGet();

        // The counter has already been decremented when this is thrown.
        if (newUseCount < 0) {
            final AssertionError error = new AssertionError("Invalid useCount " + newUseCount + ".");
            _logger.error("decrementUseCount(" + this + ") Error: ", error);
            throw error;
        }

        return newUseCount;
    }

    @Override
    public String toString() {                  // This can be called from a stack that doesn't hold the lock; ensure there's no race when reading the request.
        synchronized (this) {
            // For example, handler 3 on request 17 with no session prints "3-17,<no session>".
            return _id + "-" + _requestId + "," + (_session != null ? _session.toString() : "<no session>") + (_request != null ? "," + _request.toString() : "");
        }
    }

    @Override
    public int getNewRetrySequenceNumber() {
        return _retrySequenceNumber.incrementAndGet();
    }

    protected synchronized void setSession(final IoSession newSession) {
        _session = newSession;
    }

    private synchronized void checkSession(final IoSession expectedSession) {

        // Compares references, not equality. A null expected session requires that none is set.
        if (_session != expectedSession) {
            final String msg = "Handler called with unexpected session.";
            _logger.error("checkSession({}) {} Stored: {}; expected: {}", this, msg, _session, expectedSession);
            throw new AssertionError(msg);
        }
    }

    protected synchronized IoSession getSession() {
        return _session;
    }

    private class ReplyFuture<Y extends StateServerReply<?>> extends FutureImpl<Y> {
        int _futureForRequestId;

        ReplyFuture() {
            super();

            // Records which request this future belongs to, so sendRequest assigns _requestId
            // first.
            _futureForRequestId = _requestId;
        }

        public void setComplete(final StateServerReply<?> reply) {
            super.setComplete((Y) reply);
        }

        public boolean setCompleteIfActive(final StateServerReply<?> reply) {
            return super.setCompleteIfActive((Y) reply);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // When interrupting, close the session so the request is abandoned.

            if (super.cancel(mayInterruptIfRunning)) {
                final IoSession session = getSession();
                if (mayInterruptIfRunning && (session != null)) {
                    session.close();
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
