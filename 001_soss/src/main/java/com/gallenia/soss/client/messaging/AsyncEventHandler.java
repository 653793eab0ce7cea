/*
 * Keeps one event session with the state server: it registers over it, keeps an AsyncEventRequest
 * outstanding so the server can answer with events, and answers each event with the next request.
 * registerHandler blocks in onRegistrationComplete until the RegisterForEvents reply arrives; a
 * main handler then stores the server's epoch and cookie and restarts event handling for each
 * appId in the shared set through the EventNotificationChannel, while an auxiliary handler only
 * checks them against values it was given. Incoming messages pass through messageReceived, which
 * routes event replies to handleMessage, and handleMessage hands dispatch to the channel's
 * executor. Each send through this handler raises an outstanding-request count, each received
 * message lowers it, and the first event request waits until it reaches zero. The shared appId
 * set's monitor also guards the registration checks in startAppEventHandling and
 * stopAppEventHandling.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.FutureListener;
import com.gallenia.soss.client.da.ListenableFuture;
import com.gallenia.soss.client.da.NotLicensedException;
import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.io.IoSession;
import com.gallenia.soss.client.messaging.messages.AsyncEventReply;
import com.gallenia.soss.client.messaging.messages.AsyncEventRequest;
import com.gallenia.soss.client.messaging.messages.AsyncEventResponse;
import com.gallenia.soss.client.messaging.messages.RegisterForEventsReply;
import com.gallenia.soss.client.messaging.messages.RegisterForEventsRequest;
import com.gallenia.soss.client.messaging.messages.StartAppEventHandlingReply;
import com.gallenia.soss.client.messaging.messages.StartAppEventHandlingRequest;
import com.gallenia.soss.client.messaging.messages.StopAppEventHandlingReply;
import com.gallenia.soss.client.messaging.messages.StopAppEventHandlingRequest;
import com.gallenia.soss.client.util.FutureImpl;
import com.gallenia.soss.client.util.NetUtils;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("PMD.AvoidThrowingRawExceptionTypes")
public class AsyncEventHandler extends ClientRequestHandler {
    /**
     * Static, so it counts open event sessions across all instances; sessionOpened logs an error
     * past four and sessionClosed logs one when it does not return to zero.
     */
    private static final AtomicInteger _sessionInstanceCount = new AtomicInteger(0);
    private final EventDispatcher _eventDispatcher;
    /**
     * Shared with the caller; its monitor guards every read and removal here, together with the
     * registration-flag checks made under it.
     */
    private final Set<Integer> _registeredAppIds;
    private final EventNotificationChannel _channel;
    /**
     * Zero means no epoch is known; the reply listeners skip their epoch check while it is zero,
     * and handleMessage resets it to zero on a mismatch.
     */
    private int _serverEpoch = 0;
    private long _serverCookie = 0;
    private boolean _isRegisteredWithStateServer = false;
    /**
     * Raised by each sendRequest or sendRequestAsync here and lowered by each message received;
     * waitForHandlerReady waits for it to reach zero.
     */
    private int _outstandingRequests = 0;
    /**
     * Lets notifyHandlerReadyForNewRequests skip notifyAll when no thread is waiting.
     */
    private int _handlerReadyWaiters = 0;
    private boolean _isAuxEventHandler = false;
    private int _id;

    /**
     * @param eventDispatcher The event dispatcher to use when events are received
     * @param registeredAppIds The set of appIds registered for events
     * @param channel The channel to use for event requests (StartAppEventHandling, and StopAppEventHandling)
     */
    public AsyncEventHandler(EventDispatcher eventDispatcher, Set<Integer> registeredAppIds, EventNotificationChannel channel, int id) {
        super(null, null);
        _id = id;
        _eventDispatcher = eventDispatcher;
        _registeredAppIds = registeredAppIds;
        _channel = channel;
    }

    /**
     * @param eventDispatcher The event dispatcher to use when events are received
     * @param registeredAppIds The set of appIds registered for events
     * @param channel The channel to use for event requests (StartAppEventHandling, and StopAppEventHandling)
     * @param isAuxEventHandler true indicates that we are not using this EventHandler's epoch and cookie as the "main"
     *                          event handler
     */
    public AsyncEventHandler(EventDispatcher eventDispatcher, Set<Integer> registeredAppIds, EventNotificationChannel channel, boolean isAuxEventHandler, int id) {
        super(null, null);
        _eventDispatcher = eventDispatcher;
        _registeredAppIds = registeredAppIds;
        _channel = channel;
        _isAuxEventHandler = isAuxEventHandler;
        _id = id;
    }

    /**
     * Registers with the StateServer.
     *
     * @throws SessionClosingException If the session closes before registration is complete
     */
    void registerHandler() throws SessionClosingException {
        // The calling thread blocks inside onRegistrationComplete until the reply arrives or the
        // future fails.
        ListenableFuture<RegisterForEventsReply> future = sendRequest(new RegisterForEventsRequest());
        onRegistrationComplete(future);
    }

    /**
     * Rebinds to an existing session using the given epoch and cookie.
     *
     * @param epoch The existing server epoch.
     * @param cookie The existing server cookie.
     * @throws SessionClosingException If the underlying session closes
     */
    void registerHandler(int epoch, long cookie) throws SessionClosingException {
        // Stored before sending, so an auxiliary handler has values to compare with the server's
        // reply in onRegistrationComplete.
        _serverEpoch = epoch;
        _serverCookie = cookie;
        ListenableFuture<RegisterForEventsReply> future = sendRequest(new RegisterForEventsRequest(epoch, cookie));
        onRegistrationComplete(future);
    }

    /**
     * @return The current epoch retrieved from the StateServer.
     */
    int getServerEpoch() {
        return _serverEpoch;
    }

    /**
     * @return The current cookie retrieved from the StateServer.
     */
    long getServerCookie() {
        return _serverCookie;
    }

    private void onRegistrationComplete(Future<RegisterForEventsReply> rfuture) {
        RegisterForEventsReply reply = null;
        try {
            // Blocks; a refused registration reaches here as an ExecutionException because
            // handleMessage sets an exception on the pending future.
            reply = rfuture.get();
        } catch (Exception e) {
            // A failure caused by a close already under way is expected, so it is neither logged
            // nor closed again.
            if (hasStartedClosing()) {
                return;
            }

            // A NotLicensedException is unwrapped and kept as the retry cause, so the reason
            // survives the close that follows.
            if (e instanceof ExecutionException && ((ExecutionException) e).getCause() instanceof NotLicensedException) {
                _logger.debug("onRegistrationComplete({}) Server not licensed. Closing session.", this);
                setRetryCause((NotLicensedException) e.getCause());
            } else {
                _logger.warn("onRegistrationComplete(" + this + ") Unexpected exception caught. Closing session.", e);
            }
            close();
            return;
        }

        int serverEpoch = reply.getStateServerEpoch();
        long serverCookie = reply.getStateServerEventCookie();

        // Only the main handler adopts the server's epoch and cookie and replays app
        // registrations.
        if (!_isAuxEventHandler) {
            _serverEpoch = serverEpoch;
            _serverCookie = serverCookie;

            _logger.info("onRegistrationComplete({}) Event handling registered for host {}.", this, NetUtils.formatHostAddress(getHostAddress()));
            Integer[] appIdsToReregister;
            // The flag and the snapshot are taken under one lock: a start call that ran earlier
            // saw the flag false and skipped, leaving its appId to this loop, and later calls see
            // it true and send on their own.
            synchronized (_registeredAppIds) {
                setRegisteredWithStateServer(true);
                appIdsToReregister = new Integer[_registeredAppIds.size()];
                _registeredAppIds.toArray(appIdsToReregister);
            }

            // The copy is iterated outside the lock, so the network sends do not hold it and the
            // set may change meanwhile.
            for (int appId : appIdsToReregister) {
                try {
                    _channel.startAppEventHandling(this, appId);
                } catch (StateServerException e) {
                    _logger.warn("onRegistrationComplete({}) Unable to start event handing for appId {} on host {}. Closing session.",
                                 this, appId, NetUtils.formatHostAddress(getHostAddress()));
                    // The first appId that fails stops the loop and closes the session; appIds
                    // after it are not sent.
                    setRetryCause(e);
                    close();
                    return;
                }
            }
        } else {
            //auxilliary event handlers just confirm the epoch/cookie returned is the same as the primary event
            //handler
            if (_serverEpoch != serverEpoch ||
                _serverCookie != serverCookie) {
                _logger.error(
                              String.format("Primary event handler returned incorrect epoch or cookie: %d %d - %d %d",
                                            _serverEpoch, serverEpoch, _serverCookie, serverCookie));
            }
        }

        try {
            // Waits until every request sent so far, including the registration, has been
            // answered, so the event request below starts from a count of zero.
            waitForHandlerReady();
        } catch (InterruptedException ie) {
            _logger.warn("onRegistrationComplete(" + this + ") Interrupted while initializing AsyncEventHandler", ie);
            close();
            return;
        }
        try {
            // Opens the event cycle with a null key and CLMSG_ASYNC_NULL; each event answered
            // later sends the next AsyncEventRequest from dispatchObjectExpirationEvent.
            sendRequestAsync(new AsyncEventRequest(_serverCookie, null, AsyncEventResponse.CLMSG_ASYNC_NULL));
        } catch (SessionClosingException sce) {
            // A session already closing needs no event request, so this is dropped without
            // logging.
            return;
        }
    }

    /**
     * Skips with an already completed future when the handler is not yet registered, since
     * registration replays the set, or when the appId has left the set. The request goes through
     * the channel, not this handler's session, so it does not touch the outstanding count. On a
     * send failure the appId is removed from the set, so a later registration will not replay it,
     * and the exception is rethrown.
     */
    ListenableFuture<StartAppEventHandlingReply> startAppEventHandling(int appId) throws StateServerException, SessionClosingException {
        synchronized (_registeredAppIds) {
            if (!isRegisteredWithStateServer()) {
                _logger.debug("startAppEventHandling({}) Client not registered. Skipping. AppId: {}", this, appId);

                //It is assumed that on registration, we will call startAppEventHandling, so the error can be ignored.
                return getCompletedFuture();
            } else if (!_registeredAppIds.contains(appId)) {
                _logger.debug("startAppEventHandling({}) AppId not registered. Skipping. AppId: {}", this, appId );
                return getCompletedFuture();
            }
        }
        try {
            StartAppEventHandlingRequest req = new StartAppEventHandlingRequest(_serverCookie, appId);
            req.getRequestHeader().setLocalHostPresent(_channel.getLocalHostPresent());
            ListenableFuture<StartAppEventHandlingReply> future = _channel.sendAsync(req);
            future.addListener(new FutureListener<StartAppEventHandlingReply>() {

                @Override
                public void operationComplete(Future<StartAppEventHandlingReply> future) {
                    try {
                        final int serverEpoch = _serverEpoch;
                        // The epoch is read once into a local so both uses agree; a stored 5 and a
                        // reply of 6 close the session, while a stored 0 skips the check.
                        if (0 != serverEpoch && future.get().getStateServerEpoch() != serverEpoch) {
                            _logger.warn("startAppEventHandling({}) Server epoch changed. Closing session. Old epoch: {}; New epoch: {}",
                                         this, serverEpoch, future.get().getStateServerEpoch());
                            close();
                        }
                    } catch (Throwable ignore) {
                        // Ignore
                    }
                }
            });
            return future;
        } catch (StateServerException sse) {
            synchronized (_registeredAppIds) {
                _registeredAppIds.remove(appId);
            }
            throw sse;
        } catch (RuntimeException re) {
            synchronized (_registeredAppIds) {
                _registeredAppIds.remove(appId);
            }
            throw re;
        }
    }

    /**
     * Skips when not registered, or when the appId is back in the set because it was started
     * again, so a stop never cancels a live registration. Unlike startAppEventHandling, a send
     * failure leaves the set unchanged.
     */
    ListenableFuture<StopAppEventHandlingReply> stopAppEventHandling(int appId) throws StateServerException, SessionClosingException {
        synchronized (_registeredAppIds) {
            if (!isRegisteredWithStateServer()) {
                _logger.debug("stopAppEventHandling({}) Client not registered. Skipping. AppId: {}.", this, appId);
                return getCompletedFuture();
            } else if (_registeredAppIds.contains(appId)) {
                _logger.debug("stopAppEventHandling({}) AppId still registered. Skipping. AppId: {}", this, appId );
                return getCompletedFuture();
            }
        }

        StopAppEventHandlingRequest req = new StopAppEventHandlingRequest(appId);
        ListenableFuture<StopAppEventHandlingReply> future = _channel.sendAsync(req);
        future.addListener(new FutureListener<StopAppEventHandlingReply>() {

            @Override
            public void operationComplete(Future<StopAppEventHandlingReply> future) {
                try {
                    final int serverEpoch = _serverEpoch;
                    if (0 != serverEpoch && future.get().getStateServerEpoch() != serverEpoch) {
                        _logger.warn("stopAppEventHandling({}) Server epoch changed. Closing session. Old epoch: {}; New epoch: {}",
                                     this, serverEpoch, future.get().getStateServerEpoch());
                        close();
                    }
                } catch (Throwable ignore) {
                    // Ignore
                }
            }
        });
        return future;
    }

    /** {@inheritDoc} */
    @Override
    public void sessionOpened(IoSession session) {
        super.sessionOpened(session);
        // Example: with four event sessions already open, the fifth makes the count 5 and logs an
        // error, though the session still opens.
        int sessionInstanceCount = _sessionInstanceCount.incrementAndGet();
        if (sessionInstanceCount > 4) {
            _logger.error("sessionOpened({}) Opened event session with session instance count {}.", this, sessionInstanceCount );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void messageReceived(IoSession session, Object message) {
        try {
            if (message instanceof AsyncEventReply) {
                handleMessage(session, (AsyncEventReply)message);
            } else if (message instanceof RegisterForEventsReply) {
                handleMessage(session, (RegisterForEventsReply)message);
            } else {
                // Any other reply completes the pending request future through the base handler.
                setComplete(message);
            }
        } finally {
            // In finally so the outstanding count drops even when handling throws; otherwise
            // waitForHandlerReady could block for good.
            notifyHandlerReadyForNewRequests();
        }
    }

    private void handleMessage(IoSession session, AsyncEventReply reply) {
        // A new epoch means the server's state no longer matches this registration; the epoch is
        // zeroed so the reply listeners stop comparing, and the session is closed without
        // dispatch.
        if (reply.getStateServerEpoch() != _serverEpoch) {
            _logger.warn("handleMessage({}) Server epoch changed. Closing session. Old epoch: {}; New epoch: {}",
                         this, _serverEpoch, reply.getStateServerEpoch());
            _serverEpoch = 0;
            session.close();
            return;
        }

        if (reply.getEventCode() == StateServerEventCode.WrongClient) {
            _logger.warn("Invalid client. Closing session.");
            _serverEpoch = 0;
            session.close();
            return;
        }

        final StateServerKey key = reply.getKey();
        final StateServerEventCode eventCode = reply.getEventCode();
        // Only SimulationRun carries parameters, so the Rekey branch of dispatch passes null to
        // signalSimulation.
        final Object [] params = reply.getEventCode() == StateServerEventCode.InvocationWorkerSignalSimulationRun ?
                    reply.simulationParams() : null;

        // the dispatching happens in a separate thread to avoid locking-up the network thread.
        // The handler state is reset first.
        resetState();
        // Dispatch runs on the channel's executor, so a slow dispatcher does not hold up the
        // thread that delivers messages.
        _channel.execute(new Runnable() {
            @Override
            public void run() {
                dispatchObjectExpirationEvent(key, eventCode, reply.getInvokeResponse(), params);
            }
        });
    }

    /**
     * Picks the reply to the server, starting from CLMSG_ASYNC_NOTHANDLED: Invoke, Merge and
     * SingleInvoke forward the server's response when present; a null key gives CLMSG_ASYNC_NULL;
     * a key with no code is logged; the simulation codes ask signalSimulation; all others ask
     * objectRemoved. A dispatcher that throws is logged and leaves NOTHANDLED. For example, an
     * Invoke event with a null response replies NOTHANDLED. The reply is then sent with the cookie
     * in each case and becomes the next outstanding event request.
     */
    private void dispatchObjectExpirationEvent(StateServerKey key, StateServerEventCode eventCode, AsyncEventResponse response, Object[] simulationParams) {
        // response is only used for Invoke, Merge and SingleInvoke events
        AsyncEventResponse response2Send = AsyncEventResponse.CLMSG_ASYNC_NOTHANDLED;

        if (eventCode == StateServerEventCode.WrongClient) {
        }
        if (eventCode == StateServerEventCode.Invoke || eventCode == StateServerEventCode.Merge || eventCode == StateServerEventCode.SingleInvoke) {
            if (response != null) response2Send = response;
        } else if (key == null) {
            // Null key means no particular key is being handled; reply with CLMSG_ASYNC_NULL.
            response2Send = AsyncEventResponse.CLMSG_ASYNC_NULL;
        } else if (eventCode == null) {
            _logger.error("dispatchObjectExpirationEvent({}) Received async reply with key but no event code. Key: {}", this, key );
        } else if (eventCode == StateServerEventCode.InvocationWorkerSignalSimulationRun ||
                   eventCode == StateServerEventCode.InvocationWorkerSignalSimulationRekey) {
            switch (eventCode) {
            case InvocationWorkerSignalSimulationRun:
                try {
                    response2Send = AsyncEventResponse.fromObjectDisposition(_eventDispatcher.signalSimulation(simulationParams));
                } catch (Throwable e) {
                    _logger.warn("Simulation signal event handler (run) threw an exception which was ignored", e);
                }
                break;
            case InvocationWorkerSignalSimulationRekey:
                try {
                    response2Send = AsyncEventResponse.fromObjectDisposition(_eventDispatcher.signalSimulation(simulationParams));
                } catch (Throwable e) {
                    _logger.warn("Simulation signal event handler (rekey) threw an exception which was ignored", e);
                }
                break;
            }
        } else {
            try {
                response2Send = AsyncEventResponse.fromObjectDisposition(_eventDispatcher.objectRemoved(key, eventCode));
            } catch (Throwable e) {
                _logger.warn("objectRemoved event handler threw an exception which was ignored", e);
            }
        }
        try {
            // A closing session simply ends the cycle, with no further request sent.
            sendRequest(new AsyncEventRequest(_serverCookie, key, response2Send));
        } catch (SessionClosingException sce) {
            return;
        }
    }

    private void handleMessage(IoSession session, RegisterForEventsReply reply) {
        if (reply.isRegistrationRefused()) {
            // Failing the future rather than completing it makes onRegistrationComplete close the
            // session.
            setException(new EventRegistrationRefusedException(NetUtils.formatHostAddress(getHostAddress())));
        } else {
            setComplete(reply);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void sessionClosed(IoSession session) {
        // Decremented before cleanup; any value other than zero after one close is logged as an
        // error.
        int sessionInstanceCount = _sessionInstanceCount.decrementAndGet();
        if (sessionInstanceCount != 0) {
            _logger.error("sessionClosed({}) Closing event session with session instance count {}.", this, sessionInstanceCount );
        }
        // Cleared before the base class handles the close, so start and stop calls arriving now
        // skip sending.
        setRegisteredWithStateServer(false);
        super.sessionClosed(session);
    }

    @Override
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendRequest(Q request) throws SessionClosingException {
        // Every request sent on this session carries the channel's local-host flag in its header.
        request.getRequestHeader().setLocalHostPresent(_channel.getLocalHostPresent());
        ListenableFuture<Y> future = super.sendRequest(request);
        // Counted after the base send returns; the count is lowered when any message arrives, not
        // when this particular reply does.
        startingNewRequest();
        return future;
    }

    @Override
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendRequestAsync(Q request) throws SessionClosingException {
        request.getRequestHeader().setLocalHostPresent(_channel.getLocalHostPresent());
        ListenableFuture<Y> future = super.sendRequestAsync(request);
        startingNewRequest();
        return future;
    }

    @Override
    void close() {
        // Cleared first, so concurrent start and stop calls skip instead of sending on a closing
        // handler.
        setRegisteredWithStateServer(false);
        super.close();
    }

    protected EventDispatcher getEventDispatcher() {
        return _eventDispatcher;
    }

    /**
     * Waits only when requests are outstanding; a single notifyAll at zero releases it, and the
     * waiter count is restored even if the wait is interrupted.
     */
    private void waitForHandlerReady() throws InterruptedException {
        synchronized (this) {
            if (_outstandingRequests > 0) {
                _handlerReadyWaiters++;
                try {
                    this.wait();
                } finally {
                    _handlerReadyWaiters--;
                }
            }
        }
    }

    private void startingNewRequest() {
        synchronized (this) {
            _outstandingRequests++;
        }
    }

    private void notifyHandlerReadyForNewRequests() {
        synchronized (this) {
            _outstandingRequests--;
            // notifyAll runs only when the count reaches zero with at least one waiter.
            if (_outstandingRequests == 0 && _handlerReadyWaiters > 0) this.notifyAll();
        }
    }

    /**
     * A future already completed with null, returned when start or stop has nothing to send, so
     * callers can still wait on it.
     */
    private static <V> FutureImpl<V> getCompletedFuture() {
        FutureImpl<V> ret = new FutureImpl<V>();
        ret.setComplete(null);
        return ret;
    }

    boolean isRegisteredWithStateServer() {
        return _isRegisteredWithStateServer;
    }

    private void setRegisteredWithStateServer(boolean isRegistered) {
        _isRegisteredWithStateServer = isRegistered;
    }

    @Override
    public String toString() {
        return "AsyncEventHandler{" +
               "_eventDispatcher=" + _eventDispatcher +
               ", _registeredAppIds=" + _registeredAppIds +
               ", _channel=" + _channel +
               ", _serverEpoch=" + _serverEpoch +
               ", _serverCookie=" + _serverCookie +
               ", _isRegisteredWithStateServer=" + _isRegisteredWithStateServer +
               ", _outstandingRequests=" + _outstandingRequests +
               ", _handlerReadyWaiters=" + _handlerReadyWaiters +
               ", _isAuxEventHandler=" + _isAuxEventHandler +
               ", _id=" + _id +
               '}';
    }
}
