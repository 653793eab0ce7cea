/*
 * Sends requests to a StateServer grid over pooled socket sessions, keeping one pool of request
 * handlers per server address. send and sendAsync obtain a handler through getRequestHandler. Each
 * new handler gets a session from openSession, which retries the connect and then asks
 * connectFailed for an alternate address. Closing a session fires SessionClosedListener, which
 * hands retryRequest to a background pool to reconnect and resend any request still pending.
 * getConnector must run before execute or shutdown, because it creates that pool and registers the
 * shutdown hook that later stops it.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.ListenableFuture;
import com.gallenia.soss.client.da.ServiceUnavailableException;
import com.gallenia.soss.client.da.StateServerChannelException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.io.IoConnector;
import com.gallenia.soss.client.messaging.io.IoConnectorConfig;
import com.gallenia.soss.client.messaging.io.IoFuture;
import com.gallenia.soss.client.messaging.io.IoFutureListener;
import com.gallenia.soss.client.messaging.io.IoHandler;
import com.gallenia.soss.client.messaging.io.IoSession;
import com.gallenia.soss.client.messaging.io.SocketConfig;
import com.gallenia.soss.client.messaging.io.SocketConnector;
import com.gallenia.soss.client.util.NetUtils;
import com.gallenia.soss.client.util.ResourceFactory;
import com.gallenia.soss.client.util.ResourcePool;
import com.gallenia.soss.client.util.ResourcePoolTimeoutException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client-side communication medium to StateServer grids using binary protocol.
 */
public abstract class StateServerChannel implements GatewayVersionMonitor {
    protected final Logger _logger = LogManager.getLogger(getClass());
    /**
     * Connect timeout placed into the connector config. It bounds one connect attempt, not the
     * whole retry sequence in openSession.
     */
    protected static final int CONNECT_TIMEOUT_MILLIS = 800;
    private static final int MAX_SESSION_IDLE_SECONDS = 60 * 60; //one hour

    private static final int SOCKET_RECEIVE_BUFFER_SIZE_BYTES = 64 * 1024; //64K receive buffer.
    private static final int SOCKET_SEND_BUFFER_SIZE_BYTES = 64 * 1024; //64K send buffer.
    private static final boolean SOCKET_TCP_NO_DELAY = true; //this disables Nagle's algorithm
    /**
     * Handler pool size used for servers that are not on a local interface.
     */
    private static final int MAX_SESSION_HANDLERS_IN_USE = 15;

    protected static int _maxServerConnections = MAX_SESSION_HANDLERS_IN_USE;
    /**
     * Handler pool size for a server on a local interface, scaled by cores: 4 cores gives max(64,
     * 32) = 64, 16 cores gives max(64, 128) = 128.
     */
    protected static int _maxServerConnectionsLocal =  Math.max(64, Runtime.getRuntime().availableProcessors()*8);

    /**
     * How long a caller waits for a free handler before getRequestHandler reports the pool as
     * exhausted.
     */
    private static final int MAX_SESSION_HANDLER_POOL_WAIT_MILLIS = 10 * 1000;

    private ExecutorService _executeThreadPool = null;
    /**
     * Read and written only while holding _lockObject, so send, sendAsync and the shutdown hook
     * all see the same value.
     */
    private boolean _isShuttingDown = false;
    private final Object _lockObject = new Object();

    private IoConnector _ioConnector = null;
    private IoConnectorConfig _ioConnectorConfig = null;

    /**
     * One pool per server address, created on first use. Every access synchronizes on the map
     * itself.
     */
    private Map<SocketAddress, ResourcePool<ClientRequestHandler>> _resourcePools =
            new HashMap<SocketAddress, ResourcePool<ClientRequestHandler>>(5);
    /**
     * A single listener instance that subclasses can attach to sessions through
     * getDefaultOnSessionClosedListener.
     */
    private IoFutureListener _defaultOnSessionClosedListener = new SessionClosedListener();

    protected boolean _useSSL = false;
    /**
     * Passed to every connect call together with the target address.
     */
    protected SocketAddress _loadBalancerAddress = null;

    protected StateServerChannel() {
    }

    /**
     * Blocks until the reply arrives. If the handler's session is closing, the loop draws another
     * handler, and each pass checks again for shutdown. An interrupt is logged and becomes an
     * AssertionError. Execution failures are converted by unwrapException, and the exception it
     * returns is thrown here.
     */
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> Y send(Q request)
            throws StateServerException {
        RequestHandler requestHandler = null;
        try {
            for (;;) {
                try {
                    if (isShuttingDown()) {
                        throw new StateServerChannelException("Shutdown in progress");
                    }
                    requestHandler = getRequestHandler(request);
                    return requestHandler.sendRequest(request).get();
                } catch (SessionClosingException e) {
                    // Handler's session is closing; loop to get a new handler
                }
            }
        } catch (InterruptedException e) {
            String msg = "Synchronous request interrupted! Request: " + request;
            _logger.error("send(" + requestHandler + ") " + msg, e);
            throw new AssertionError(msg);
        } catch (ExecutionException e) {
            throw unwrapException(request.toString(), e);
        }
    }

    /**
     * Works like send but returns the handler's future without waiting. Only failures raised while
     * obtaining the handler or starting the send are converted here.
     */
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendAsync(Q request)
            throws StateServerException {
        try {
            for (;;) {
                try {
                    if (isShuttingDown()) {
                        throw new StateServerChannelException("Shutdown in progress");
                    }
                    ListenableFuture<Y> listenableFuture =
                            getRequestHandler(request).sendRequestAsync(request);
                    return listenableFuture;
                } catch (SessionClosingException e) {
                    // Handler's session is closing; loop to get a new handler
                }
            }
        } catch (ExecutionException e) {
            throw unwrapException(request.toString(), e);
        }
    }

    /**
     * Strips every nested ExecutionException layer. StateServerExceptions are rewrapped and
     * thrown, and RuntimeExceptions are thrown as they are. Only other checked causes come back as
     * a StateServerChannelException for the caller to throw. Example:
     * ExecutionException(ExecutionException(IOException)) is reduced to the IOException and
     * wrapped with a message like "IOException returned while processing <request>".
     */
    protected StateServerException unwrapException(String operation, ExecutionException e) throws StateServerException {
        // Unwrap the actual exception from ExecutionException
        Throwable cause = e.getCause();
        while (cause instanceof ExecutionException) {
            cause = cause.getCause();
        }
        if (cause == null) {
            // A cause can be null when the innermost ExecutionException has no cause; the outer
            // exception is then reported instead.
            cause = e;  // Can't eliminate all of the ExecutionExceptions
        }
        if (cause instanceof StateServerException) {
            StateServerException sse = (StateServerException)cause;
            throw sse.reWrap(sse); //re-wrapping exception to have a client-side stack trace
        }
        if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
        }
        String errorMsg =
                cause.getClass().getSimpleName() + " returned while processing " + operation;
        _logger.warn("unwrapException() " + errorMsg, cause);
        return new StateServerChannelException(errorMsg, cause);
    }

    /**
     * The target address is recomputed on every pass, so a handler that has started closing makes
     * the loop draw again, possibly from another address's pool. A pool timeout is logged and
     * turned into a StateServerChannelException that names the configured limit.
     */
    protected final RequestHandler getRequestHandler(StateServerRequest<?> request) throws ExecutionException,
            StateServerChannelException {
        // Prefer that the request be sent to a particular partition via addressing information.
        int preferredPartitionNumber = request.getPreferredPartitionNumber();
        SocketAddress preferredHost = request.getPreferredHost();
        try {
            RequestHandler handler;
            do {
                SocketAddress addr = getConnectAddress(preferredPartitionNumber, preferredHost);
                handler = getResourcePoolFor(addr).getResource();
            } while (handler.hasStartedClosing()); //we need to get a new handler.
            return handler;
        } catch (ResourcePoolTimeoutException ex) {
             _logger.warn(
                    "Maximum number of simultaneous server connections reached maximum ("
                            + _maxServerConnections
                            + "), and the wait for available server connection had timed out. " +
                            "For the remote client, the number of connections can be adjusted by changing max_svr_conn setting.");

            throw new StateServerChannelException("Maximum number of simultaneous server connections reached maximum (" + _maxServerConnections + "), and the wait for available server connection had timed out. " +
                            "For the remote client, the number of connections can be adjusted by changing max_svr_conn setting.");
        }
    }

    protected abstract SocketAddress getConnectAddress(int preferredPartitionNumber,
                                                       SocketAddress preferredHost) throws StateServerChannelException;

    /**
     * Lazily creates the pool for an address. The handler factory calls back into this method to
     * find its pool; Java monitors are reentrant, so this also works if the factory runs while the
     * lock is held.
     */
    private ResourcePool<ClientRequestHandler> getResourcePoolFor(final SocketAddress addr) {
        synchronized(_resourcePools) {
            ResourcePool<ClientRequestHandler> pool = _resourcePools.get(addr);
            if (pool == null) {
                pool = createRequestHandlerPool(addr);
                _resourcePools.put(addr, pool);
            }
            return pool;
        }
    }

    private ResourcePool<ClientRequestHandler> createRequestHandlerPool(final SocketAddress serverAddress) {
        // The address must be an InetSocketAddress, or this cast throws. A match against any local
        // interface selects the larger local limit.
        boolean isLocal = NetUtils.getLocalInterfaces().contains(((InetSocketAddress)serverAddress).getAddress()); // check if local address
        if (isLocal) {
            _logger.info("Creating handler pool for local server: " +
                    _maxServerConnectionsLocal);
        }
        ResourcePool<ClientRequestHandler> resourcePool =
        new ClientRequestHandlerPool(serverAddress,
                new ResourceFactory<ClientRequestHandler>() {
                    // Each new handler is bound to the pool registered for this address and gets
                    // its own close listener before it is handed out. If every connect fails,
                    // openSession throws ServiceUnavailableException to the pool's caller.
                    public ClientRequestHandler getNewResource() throws ServiceUnavailableException {
                        ClientRequestHandler handler = new ClientRequestHandler(
                                getResourcePoolFor(serverAddress), StateServerChannel.this);
                        openSession(serverAddress, handler, new SessionClosedListener());
                        return handler;
                    }
                },
                isLocal ? _maxServerConnectionsLocal : _maxServerConnections,
                MAX_SESSION_HANDLER_POOL_WAIT_MILLIS
        );
        return resourcePool;
    }

    /**
     * A pool that takes back only handlers still connected to its own host address.
     */
    private class ClientRequestHandlerPool extends ResourcePool<ClientRequestHandler> {
        private SocketAddress _hostAddress;

        public ClientRequestHandlerPool(
                final SocketAddress hostAddress,
                final ResourceFactory<ClientRequestHandler> resourceFactory,
                final int maxResourcesToUse,
                final int maxResourceWaitTimeoutMillis)
        {
            super(resourceFactory, maxResourcesToUse, maxResourceWaitTimeoutMillis);
            _hostAddress = hostAddress;
        }

        @Override
        public void releaseResource(ClientRequestHandler resource) {
            // After a retry, a handler may be connected to a different host. Putting it back would
            // leave a session to the wrong server in this pool, so it is closed instead.
            if (_hostAddress.equals(resource.getHostAddress())) {
                super.releaseResource(resource);
            } else {
                // This is pretty normal. For retries, it come here.
                _logger.debug(
                        "Resource host address (" + NetUtils.formatHostAddress(resource.getHostAddress()) +
                                ") doesn't match pool host address (" +
                                NetUtils.formatHostAddress(_hostAddress) +
                                ") - expected when retrying requests on alternate hosts. Closing resource.");
                resource.close();
            }
        }
    }

    /**
     * Each address gets getMaxConnectRetries() + 1 attempts, with a sleep between attempts but
     * none after the last. For example, 2 retries means 3 attempts and 2 sleeps. connectFailed
     * then supplies the next address, and null ends the loop. The failure is thrown with the last
     * IOException as its cause. An interrupt during a sleep, such as shutdownNow, aborts at once.
     */
    protected final void openSession(
            final SocketAddress desiredAddress,
            final IoHandler handler,
            final IoFutureListener onSessionClosedListener) throws ServiceUnavailableException {
        IOException openSessionException = null;
        SocketAddress connectAddress = desiredAddress;
        while (connectAddress != null) {
            // Connect to this or alternate address, as applicable.
            for (int retries = 0; retries <= getMaxConnectRetries(); ++retries) {
                try {
                    openSessionWithoutInitialRetries(connectAddress, handler, onSessionClosedListener);
                    return;  //success
                } catch (IOException openSessionException2) {
                    openSessionException = openSessionException2;
                    if (retries < getMaxConnectRetries()) {
                        _logger.debug("openSession({}) Retrying after {} ms.",
                                handler, getConnectRetryWaitMillis());
                        try {
                            Thread.sleep(getConnectRetryWaitMillis());
                        } catch (InterruptedException interruptedException) {
                            throw new ServiceUnavailableException(StatusCodes.CANT_CONNECT, interruptedException );
                        }
                    }
                }
            }
            _logger.info("openSession({}) Failed to connect to Stateserver at {} after {} retries.",
                    handler, NetUtils.formatHostAddress(connectAddress), getMaxConnectRetries());

            connectAddress = connectFailed(connectAddress);
        }
        _logger.warn("openSession({}) Failed to connect to StateServer. StateServer is unavailable.",
                handler);
        throw new ServiceUnavailableException(StatusCodes.CANT_CONNECT, openSessionException);
    }

    /**
     * A single connect attempt. The close listener registered on the session's close future is
     * what later drives retryRequest.
     */
    protected void openSessionWithoutInitialRetries(
            final SocketAddress connectAddress,
            final IoHandler handler,
            final IoFutureListener onSessionClosedListener) throws IOException {
        try {
            IoSession session =
                    getConnector().connect(connectAddress, handler, getConnectorConfig(), _loadBalancerAddress);
            session.getCloseFuture().addListener(onSessionClosedListener);
        } catch (IOException e) {
            _logger.info("openSessionWithoutInitialRetries({}) Unable to connect to StateServer at {}. Cause: {}",
                    handler, NetUtils.formatHostAddress(connectAddress), e);
            throw e;
        }

    }

    /**
     * Handles a closed session by passing the resend to the execute pool, so the I/O callback
     * thread is not blocked by reconnect sleeps.
     */
    private class SessionClosedListener implements IoFutureListener {
        public void operationComplete(final Future<IoSession> future) {
            // The sequence number is taken on the callback thread, at the moment the session
            // closes, before the task is queued.
            final int retrySequenceNumber = getRetrySequenceNumber((IoFuture) future);
            execute(new Runnable() {
                public void run() {
                    retryRequest((IoFuture) future, SessionClosedListener.this, retrySequenceNumber);
                }
            });
        }

        /**
         * Handlers that cannot be retried get 0; retryRequest ignores them anyway.
         */
        int getRetrySequenceNumber(IoFuture future) {
            IoSession session = future.getSession();
            IoHandler handler = session.getHandler();
            if (handler instanceof RetryableRequestHandler) {
                return ((RetryableRequestHandler)handler).getNewRetrySequenceNumber();
            } else {
                return 0;
            }
        }
    }
    
    protected IoFutureListener getDefaultOnSessionClosedListener() {
        return _defaultOnSessionClosedListener;
    }

    /**
     * Once shutdown has stopped the pool, tasks are dropped without error. The pool exists only
     * after getConnector has run, which happens before any session can close.
     */
    protected void execute(Runnable runnable) {
        if (_executeThreadPool.isShutdown())
            return;

        _executeThreadPool.execute(runnable);
    }


    /**
     * Counts attempts from the handler's last retry count + 1 up to getMaxRequestRetries()
     * inclusive. For example, with count 0 and a maximum of 3 there are attempts 1, 2 and 3. The
     * loop stops as soon as no request is pending. A successful resend returns, and the new
     * session carries the same listener, so a later close starts another round. When every attempt
     * fails, the request is terminated.
     */
    private void retryRequest(
            final IoFuture future,
            final IoFutureListener onSessionClosedListener,
            final int retrySequenceNumber) {
        IoSession session = future.getSession();
        IoHandler handler = session.getHandler();
        if (!(handler instanceof RetryableRequestHandler)) {
            return;
        }
        RetryableRequestHandler retryableHandler = (RetryableRequestHandler) handler;
        try {
            // If the handler has already used up the maximum, the loop body never runs and the
            // request is terminated at once.
            for (int retry = retryableHandler.getRetryCount() + 1; retry <= getMaxRequestRetries(); ++retry) {
                if (retryableHandler.isRequestPending()) {
                    SocketAddress failedHost = session.getRemoteAddress();
                    _logger.warn("retryRequest(" + retryableHandler + ") Attempt #" +
                            retry + " to retry request. Old host: " + NetUtils.formatHostAddress(failedHost) +
                            "; Retry sequence number: " + retrySequenceNumber +
                            "; Cause: " + retryableHandler.getRetryCause());
                    // The handler is reset before the reconnect so the new session starts from a
                    // clean request state.
                    retryableHandler.reinitializeForRetry();
                    try {
                        // Reconnects to the host that failed. openSession may move on to an
                        // alternate through connectFailed.
                        openSession(failedHost, handler, onSessionClosedListener);
                        retryableHandler.retryRequest(retry, retrySequenceNumber);
                        return;
                    } catch (ServiceUnavailableException e) {
                        _logger.warn("retryRequest(" + retryableHandler + ") Attempt #" + retry +
                                " to retry request failed to open session. Cause: " + e);
                        // The connect failure is recorded as the request's cause, and the next
                        // loop pass tries again.
                        retryableHandler.setException(e.getCause());
                        // And the next iteration of the for loop will retry again
                    }
                } else {
                    return;
                }
            }
            _logger.warn("retryRequest(" + retryableHandler + ") All retries have failed." + " Terminating request.");
            retryableHandler.terminateRequest();
        } catch (Throwable th) {
            // Ex:s here are otherwise invisible (since it's all happening on a thread separate from the
            // original request) so we must catch and log it.
            final String msg = "Internal client error.";
            _logger.error("retryRequest(" + retryableHandler + ") Failed. " + msg,th);
            // The error is reported through the handler, because it happens on a pool thread and
            // the waiting caller would otherwise never see it.
            retryableHandler.setException(new StateServerException(StatusCodes.OP_FAILED, msg, th));
        }
    }

    /**
     * A no-op here; gateway-version notices from handlers are ignored by this class.
     */
    @Override
    public void updateGatewayList(RequestHandler requestHandler, int currentGatewayVersion) {
    }

    /**
     * This base version has no alternate addresses. Returning null makes openSession give up after
     * trying the first address.
     */
    public SocketAddress connectFailed(SocketAddress failedAddress)
    {
        _logger.info("connectFailed({}) No alternate addresses available to try.", NetUtils.formatHostAddress(failedAddress));
        return null;
    }


    protected abstract String getIoServiceName();

    /**
     * Retry threads are named Retry-1, Retry-2 and so on by SocketConnectorThreadFactory.
     */
    String getThreadNamePrefix() {
        return "Retry-";
    }

    protected abstract int getMaxConnectRetries();
    protected abstract int getMaxRequestRetries();
    protected abstract int getConnectRetryWaitMillis();

    protected abstract int getMaxAccessSeconds();

    protected boolean getUseSSL() {
        return _useSSL;
    }

    public static int getMaxServerConnections() {
        return _maxServerConnections;
    }

    public static int getMaxServerConnectionsLocal() {
        return _maxServerConnectionsLocal;
    }

    public abstract boolean getLocalHostPresent();

    /**
     * Synchronized lazy setup that runs once per channel. Along with the connector, it creates the
     * retry pool and registers the shutdown hook, so execute and shutdown depend on this having
     * been called. Sockets use 64 KB buffers with TCP_NODELAY.
     */
    protected synchronized IoConnector getConnector() {
        if (_ioConnector == null) {
            _executeThreadPool = Executors.newCachedThreadPool(
                    new SocketConnectorThreadFactory(getThreadNamePrefix(), Thread.NORM_PRIORITY));
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());
            SocketConfig cfg = new SocketConfig();
            cfg.setReceiveBufferSize(SOCKET_RECEIVE_BUFFER_SIZE_BYTES);
            cfg.setSendBufferSize(SOCKET_SEND_BUFFER_SIZE_BYTES);
            cfg.setTcpNoDelay(SOCKET_TCP_NO_DELAY);
            SocketConnector sc = new SocketConnector(cfg);
            _ioConnector = sc;
        }
        return _ioConnector;
    }

    /**
     * Built on first use and then reused. Each session encodes with StateServerRequestEncoder,
     * decodes with StateServerReplyDecoder, and closes after one hour idle.
     */
    protected IoConnectorConfig getConnectorConfig() {
        if (_ioConnectorConfig == null) {
            IoConnectorConfig cfg = new IoConnectorConfig(
                    new StateServerRequestEncoder(), new StateServerReplyDecoder());
            cfg.setConnectTimeoutMillis(CONNECT_TIMEOUT_MILLIS);
            cfg.setRequestTimeoutSeconds(getMaxAccessSeconds());
            cfg.setIdleTimeoutSeconds(MAX_SESSION_IDLE_SECONDS);
            cfg.setUseSSL(getUseSSL());
            _ioConnectorConfig = cfg;
        }
        return _ioConnectorConfig;
    }

    SocketAddress getLoadBalancerAddress() {
        return _loadBalancerAddress;
    }



    /**
     * Creates the retry threads as daemons so they do not keep the JVM alive.
     */
    private static class SocketConnectorThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int threadPriority;
        //after a SecurityException is thrown first time we no longer try to modify thread to avoid repeated exception
        private boolean canConditionThread = true;

        SocketConnectorThreadFactory(String namePrefix, int threadPriority) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix;
            this.threadPriority = threadPriority;
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the JVM choose its default.
            Thread t = new Thread(group, r,
                                  namePrefix + threadNumber.getAndIncrement(),
                                  0);
            try {
                if(canConditionThread) {
                    t.setDaemon(true);
                    t.setPriority(threadPriority);
                }
            } catch (SecurityException se) {
                canConditionThread = false;
            }
            return t;
        }
    }

    /**
     * Sets the flag under the lock so only the first call goes further. shutdownNow interrupts
     * running retry tasks; a task sleeping in openSession then fails with
     * ServiceUnavailableException. After this, send and sendAsync reject new requests.
     */
    protected void shutdown() {
        synchronized (_lockObject) {
            if (_isShuttingDown)
                return;
            _isShuttingDown = true;
        }
        _executeThreadPool.shutdownNow();
    }

    private boolean isShuttingDown() {
        synchronized (_lockObject) {
            return _isShuttingDown;
        }
    }

    /**
     * Runs at JVM exit and shuts down the channel unless shutdown has already run.
     */
    private class ShutdownHook extends Thread {
        public ShutdownHook() {
            super(getIoServiceName() + "-Shutdown");
        }

        public void run() {
            if (!isShuttingDown()) {
                _logger.info("Shutting down channel.");
                shutdown();
            }
        }
    }


}
