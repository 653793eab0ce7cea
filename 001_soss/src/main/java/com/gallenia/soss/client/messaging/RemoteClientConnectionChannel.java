/*
 * Keeps a partition-to-gateway table for remote clients and picks server addresses from it. The
 * constructor reads the configuration, builds the connection pool and then loads the gateway list
 * synchronously. It does this by asking each configured host in turn and repeating the whole list
 * for up to six passes. Later, updateGatewayList compares a server-reported version with the known
 * one and starts an asynchronous reload. A per-host in-progress set allows only one reload per
 * host at a time. Address selection reads _gateways under its monitor, and connection failures
 * mark gateways inactive until a timer reactivates them.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.FutureListener;
import com.gallenia.soss.client.da.ListenableFuture;
import com.gallenia.soss.client.da.ServiceUnavailableException;
import com.gallenia.soss.client.da.StateServerChannelException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.map.impl.ServerConnectionPool;
import com.gallenia.soss.client.messaging.messages.GetGatewayListReply;
import com.gallenia.soss.client.messaging.messages.GetGatewayListRequest;
import com.gallenia.soss.client.pmi.InvocationWorker;
import com.gallenia.soss.client.util.FutureImpl;
import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.client.util.NetUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteClientConnectionChannel extends ClientConnectionChannel {
    private static final int MAX_LOAD_INITIAL_GATEWAYS_RETRIES = 5;

    private SocketAddress _localServerAddress;

    private List<SocketAddress> _configuredHostList;
    private int _maxRemoteConnectRetries;

    /**
     * The gateway currently chosen for asynchronous connections; getNextAsyncConnectAddress clears
     * it and moves it forward.
     */
    private GatewayDescriptor _asyncHostGateway = null;
    /**
     * Maps partition numbers to gateway descriptors and can also be queried by host address; its
     * monitor guards every read and rebuild of the table.
     */
    private GatewayDescriptorList _gateways = new GatewayDescriptorList(1024);
    /**
     * Hosts whose gateway-list reload is in flight, guarded by its own monitor; an entry is added
     * before the request is sent and removed in the reply callback's finally block.
     */
    private HashSet<SocketAddress> _hostsWithListUpdatesInProgress = new HashSet<SocketAddress>(5);
    /**
     * Gateways already returned by getNextAsyncConnectAddress in the current cycle; when one comes
     * up again, the set is cleared and null ends the cycle.
     */
    private HashSet<GatewayDescriptor> _attemptedAsyncGateways = new HashSet<GatewayDescriptor>(5);
    protected boolean _usePrivateGateways = false;
    private boolean _localHostPresent = false;

    protected RemoteClientConnectionChannel(ClientConfiguration config) throws StateServerException {
        super(config);

        _maxRemoteConnectRetries = config.getMaxRemoteConnectRetries();

        _configuredHostList = config.getConfiguredHostList();

        _usePrivateGateways = config.getUsePrivateIP() || InvocationWorker.isInvocationWorker();
        // Invocation workers always use 32 server connections, whatever the configured maximum.
        _maxServerConnections = InvocationWorker.isInvocationWorker() ? 32 : config.getMaxServerConnections();
        _useSSL = config.getUseSSL();
        _localHostPresent = config.getLocalServerAddress() != null;

        _localServerAddress = config.getLocalServerAddress();
        _loadBalancerAddress = config.getAzureVIP();

        // The pool must exist before loadInitialGatewayList runs, because the reply callback calls
        // refreshThreadPool on it.
        _serverConnectionPool = new ServerConnectionPool(_maxServerConnections, _localHostPresent);

        _logger.info("Client initialized with max retries = '{}';  max access time = '{}'; configured host list = '{}';" +
                " encryption = '{}'; local host present = '{}'; use private gateways = '{}'.",
                _maxRemoteConnectRetries, getMaxAccessSeconds(), _configuredHostList, _useSSL, _localHostPresent,
                _usePrivateGateways);

        try {
            loadInitialGatewayList();
        } catch (StateServerException sse) {
            // The constructor does not complete on failure, so the timer thread is stopped before
            // the exception propagates.
            stopTimerThread();
            throw sse;
        }

        // With a local server configured, a check is scheduled 72 h (259,200,000 ms) out, and the
        // channel shuts down if the table then reports the local host as removed.
        if (_localHostPresent) {
            scheduleTimedEvent(new TimerTask() {
                @Override
                public void run() {
                    if (_gateways.getLocalHostRemoved()) {
                        _logger.error("Cannot connect to local host; exiting");
                        shutdown();
                    }
                }
            }, 72 * 60 * 60 * 1000L, true);
        }
    }

    // Read the initial list of gateway hosts from the server, and load them into the vectors.
    private synchronized void loadInitialGatewayList() throws StateServerException {

        // An empty host list fails at once, with no retries or waits.
        if (_configuredHostList.size() == 0) {
            throw new StateServerChannelException("Unable to access server. No valid gateways defined.");
        }

        // One handler is reused for every host, so its host address is that of the session opened
        // most recently.
        ClientRequestHandler handler = new ClientRequestHandler(null, this);
        IOException openSessionException = null;
        int retries = 0;
        while (true) {
            for (SocketAddress hostAddress : _configuredHostList) {
                try {
                    openSessionWithoutInitialRetries(hostAddress, handler, getDefaultOnSessionClosedListener());
                } catch (IOException e) {
                    openSessionException = e;
                    continue;
                }
                // The mark is set before the request is sent, so a concurrent updateGatewayList
                // for the same host returns early. The reply callback clears it, and it is cleared
                // here only when loadGateways throws before the callback is attached.
                registerGatewayListUpdate(handler.getHostAddress());
                ListenableFuture<Integer> gatewaysLoaded;
                try {
                    gatewaysLoaded = loadGateways(handler);
                } catch (Exception e) {
                    unregisterGatewayListUpdate(handler.getHostAddress());
                    continue;
                }
                try {
                    // Blocks until the callback has rebuilt the table; a failed reload throws here
                    // and is swallowed below, so the next host is tried.
                    gatewaysLoaded.get();

                    synchronized (_gateways) {
                        // An empty table is treated as a failed load, and the next configured host
                        // is tried.
                        if (_gateways.size() == 0) {
                            continue;
                        }

                        // Loopback entries are exempt from the warning because a configured
                        // loopback address is not expected to appear among the reported gateways;
                        // the cast assumes configured addresses are InetSocketAddress.
                        if (_gateways.get(hostAddress) == null && !((InetSocketAddress) hostAddress).getAddress().isLoopbackAddress()) {
                            _logger.warn("loadInitialGatewayList() The gateway information on one or more SOSS hosts is misconfigured. This can lead to loss of connectivity for remote clients. Address: {}", hostAddress);
                        }
                    }

                    return;
                } catch (Exception ex) { /* Try another host. */ }
            }

            // Retries counts from 0 and the check runs after each pass, so there are six passes
            // with five 500 ms waits. The thrown exception carries the last open-session error,
            // which is null if every session opened but every load failed.
            if (retries == MAX_LOAD_INITIAL_GATEWAYS_RETRIES) {
                _logger.warn("loadInitialGatewayList() Failed to connect to StateServer after " + retries +
                        " retries of every gateway. StateServer is unavailable.", openSessionException);
                throw new ServiceUnavailableException(StatusCodes.CANT_CONNECT, openSessionException);
            } else {
                _logger.warn("loadInitialGatewayList() Failed to connect to StateServer after trying every gateway. Retrying after " +
                        getConnectRetryWaitMillis() + " ms.", openSessionException);
                try {
                    Thread.sleep(getConnectRetryWaitMillis());
                    retries++;
                } catch (InterruptedException ie) {
                    // An interrupt during the wait ends the retries at once with the same
                    // unavailable status.
                    throw new ServiceUnavailableException(StatusCodes.CANT_CONNECT, ie);
                }
            }
        }
    }

    /**
     * Returns a separate future that the reply callback completes with the gateway version only
     * after the table is rebuilt, so a caller waiting on it never sees a half-updated table.
     */
    private ListenableFuture<Integer> loadGateways(final RequestHandler handler) throws SessionClosingException {
        _logger.info("loadGateways({}) Initiating update of gateway list.", handler);
        ListenableFuture<GetGatewayListReply> replyFuture;
        replyFuture = handler.sendRequestAsync(new GetGatewayListRequest(_usePrivateGateways));

        final FutureImpl<Integer> gatewaysLoadedFuture = new FutureImpl<Integer>();
        replyFuture.addListener(new FutureListener<GetGatewayListReply>() {
            @Override
            public void operationComplete(Future<GetGatewayListReply> future) {
                loadGateways(future, handler, gatewaysLoadedFuture);
            }
        });
        return gatewaysLoadedFuture;
    }

    @Override
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> Y send(Q request)
            throws StateServerException {
        // Every synchronous and asynchronous request carries the local-host-present flag in its
        // header before it is handed to the base channel.
        request.getRequestHeader().setLocalHostPresent(_localHostPresent);
        return super.send(request);
    }

    @Override
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendAsync(Q request)
            throws StateServerException {
        request.getRequestHeader().setLocalHostPresent(_localHostPresent);
        return super.sendAsync(request);
    }


    private void loadGateways(Future<GetGatewayListReply> future, RequestHandler handler, FutureImpl<Integer> gatewaysLoadedFuture) {
        int gatewayVersion = 0;
        SocketAddress hostAddress = handler.getHostAddress();
        try {
            GetGatewayListReply reply = future.get();
            gatewayVersion = reply.getGatewayVersion();
            Set<GatewayDescriptor> validGateways = new HashSet<GatewayDescriptor>();
            synchronized (_gateways) {
                // Populate the vectors.
                _gateways.clearPartitionMap();
                for (GatewayDescriptor gatewayDescriptor : reply.gateways()) {

                    // The object returned by getCanonical is the one stored against partitions and
                    // kept in validGateways.
                    gatewayDescriptor = _gateways.getCanonical(gatewayDescriptor);
                    validGateways.add(gatewayDescriptor);
                    int[] partitionMap = gatewayDescriptor.partitionMap();

                    // The partition map is an array of integers each representing a 32-bit bitmap.
                    for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++) {
                        int chunk = partitionMap[chunkIndex];
                        int bitIndex = 0;

                        // The unsigned shift lets the loop end even when the sign bit is set. For
                        // example, chunkIndex 2 with chunk 0b1010 sets bits 1 and 3, which map to
                        // partitions 65 and 67; a chunk of 0x80000000 reaches bitIndex 31 before
                        // becoming 0.
                        while (chunk != 0) {
                            if ((chunk & 0x01) != 0) {
                                if (bitIndex >= 32)
                                    break;

                                int partitionNumber = chunkIndex * 32 + bitIndex;
                                _gateways.set(partitionNumber, gatewayDescriptor);
                            }
                            bitIndex++;
                            chunk >>>= 1;
                        }
                    }
                }
                // Descriptors absent from this reply are dropped from the table.
                _gateways.removeUnusedDescriptorsExcept(validGateways);

                _logger.info("loadGateways({}) Completed update of gateway list from host: {}. New version: {}; Gateways: {}",
                        handler, NetUtils.formatHostAddress(hostAddress), gatewayVersion, _gateways);
            }
            // The pool is refreshed outside the table lock, from the reply's raw gateway list.
            _serverConnectionPool.refreshThreadPool(HostToPartitionsMapping.getCurrent(reply.gateways()));

            gatewaysLoadedFuture.setComplete(gatewayVersion);
        } catch (Exception e) {
            _logger.warn("loadGateways(" + handler + ") Failed update of gateway list.", e);
            gatewaysLoadedFuture.setException(e);
            return;
        } finally {
            // Runs on success and on failure alike, so a later update for this host can start
            // again.
            unregisterGatewayListUpdate(hostAddress);
        }
    }

    @Override
    public void updateGatewayList(final RequestHandler requestHandler, int expectedVersion) {
        SocketAddress hostAddress = requestHandler.getHostAddress();
        // Is 0 when the host is unknown or its gateway is inactive.
        int establishedVersion = getGatewayVersionFor(hostAddress);

        // A reload is skipped when the known version is not older than the expected one. A zero
        // version counts as known only if it was initialized. For example, established 5 and
        // expected 3 gives compare 1 and no reload, while established 5 and expected 7 gives -1
        // and a reload starts.
        if ((establishedVersion != 0 || isGatewayVersionInitialized(hostAddress)) &&
                RemoteClientConnectionChannel.compare(establishedVersion, expectedVersion) >= 0) {
            return;
        }

        if (!registerGatewayListUpdate(hostAddress)) {
            return;
        }

        _logger.info("updateGatewayList({}) Old established version: {}; Newer expected version: {}",
                requestHandler, establishedVersion, expectedVersion);
        try {
            // The returned future is ignored here; the callback handles failures. Only exceptions
            // thrown before the callback is attached release the mark here.
            loadGateways(requestHandler);
        } catch (RuntimeException e) {
            unregisterGatewayListUpdate(hostAddress);
        } catch (SessionClosingException e) {
            unregisterGatewayListUpdate(hostAddress);
        }
    }

    private int getGatewayVersionFor(SocketAddress hostAddress) {
        synchronized (_gateways) {
            GatewayDescriptor gd = _gateways.get(hostAddress);
            if (gd == null || !gd.isActive()) {
                return 0;
            }
            return gd.getVersion(hostAddress);
        }
    }

    private boolean isGatewayVersionInitialized(SocketAddress hostAddress) {
        synchronized (_gateways) {
            GatewayDescriptor gd = _gateways.get(hostAddress);
            if (gd == null || !gd.isActive()) {
                return false;
            }
            return gd.isVersionInitialized(hostAddress);
        }
    }

    // Compares two versions as unsigned 32-bit ints that may wrap around: rhs is "newer" than lhs
    // if incrementing lhs by at most Integer.MAX_VALUE updates leads to rhs. Returns -1 if rhs is
    // newer, 0 if equal, 1 otherwise.
    private static int compare(int lhs, int rhs) {
        if (lhs == rhs)
            return 0;

        // Worked example: lhs -1 (0xFFFFFFFF) and rhs 0 give 0xFFFFFFFF - 0xFFFFFFFF + 0 = 0, so
        // rhs is newer and -1 is returned; lhs 0 and rhs -1 differ by 0xFFFFFFFF, beyond
        // Integer.MAX_VALUE, so 1 is returned.
        long llhs = 0xFFFFFFFFl & lhs;
        long lrhs = 0xFFFFFFFFl & rhs;
        if ((llhs < lrhs && (lrhs - llhs) <= Integer.MAX_VALUE ||
                (lrhs < llhs && (0xFFFFFFFFl - llhs + lrhs) < Integer.MAX_VALUE)))
            return -1;
        return 1;
    }

    private boolean registerGatewayListUpdate(SocketAddress hostAddress) {
        synchronized (_hostsWithListUpdatesInProgress) {
            // Check and insert happen under one monitor, so two threads can't both register the
            // same host; false means a reload is already running.
            if (_hostsWithListUpdatesInProgress.contains(hostAddress))
                return false;
            _hostsWithListUpdatesInProgress.add(hostAddress);
            return true;
        }
    }

    private void unregisterGatewayListUpdate(SocketAddress hostAddress) {
        synchronized (_hostsWithListUpdatesInProgress) {
            _hostsWithListUpdatesInProgress.remove(hostAddress);
        }
    }

    @Override
    public SocketAddress getAsyncConnectAddress() {
        if (_localHostPresent && _localServerAddress != null) {
            // If there's a state server on localhost, return the state server.
            GatewayDescriptor localHost = _gateways.getLocalGatewayDescriptor();
            return localHost == null ? _localServerAddress : localHost.address();
        }

        // If an async gateway is already selected and active, use it.
        if (_asyncHostGateway != null && _asyncHostGateway.isActive()) {
            return _asyncHostGateway.address();
        }
        GatewayDescriptor[] allGateways;
        synchronized (_gateways) {
            allGateways = _gateways.getAllGateways();
        }

        // Prefer an active gateway on one of the local interfaces.
        if (allGateways.length > 0) {
            int hash = 0;
            Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();
            for (GatewayDescriptor gd : allGateways) {
                if (localInterfaces.contains(gd.address().getAddress()) && gd.isActive()) {
                    _asyncHostGateway = gd;
                    return gd.address();
                }
            }
            // With a local host present there is no local gateway left to use, and no remote
            // gateway is picked instead.
            if (_localHostPresent) {
                return null;
            }

            // Otherwise, pick a remote host based on a hash of the local host addresses, so that
            // a given client tends to go to the same remote host.
            for (InetAddress addr : localInterfaces) {
                hash ^= addr.hashCode();
            }
            hash = hash & Integer.MAX_VALUE; // Trim to a positive value (this is correct for twos complement).
            // Worked example: with three gateways and a hash of 7, startAt is 1, so gateways are
            // scanned in the order 1, 2, 0 and the first active one is chosen.
            int startAt = hash % allGateways.length;
            int i = 0;
            for (i = 0; i < allGateways.length; i++) {
                GatewayDescriptor gd = allGateways[(startAt + i) % (allGateways.length)];
                if (gd.isActive()) {
                    _asyncHostGateway = gd;
                    return gd.address();
                }
            }
        }

        // If there are no remote host addresses, return null.
        return null;
    }

    /**
     * A shared counter that makes the local-host branch of getNextAsyncConnectAddress alternate
     * between null (even count) and the local address (odd count).
     */
    private AtomicInteger returnNullIfEven = new AtomicInteger(0);

    @Override
    protected SocketAddress getNextAsyncConnectAddress() {
        if (_localHostPresent && _localServerAddress != null) {
            return (((returnNullIfEven.getAndIncrement() % 2) == 0) ? null : _localServerAddress);
        }

        GatewayDescriptor nextGateway = null;
        synchronized (_gateways) {
            // Moves from the current async gateway to the next active one. Remembering each
            // gateway returned lets the caller walk every active gateway once. After that a null
            // return ends the cycle, and the next call starts a fresh one.
            nextGateway = _gateways.getNextActiveGateway(_asyncHostGateway);
            _asyncHostGateway = null;
            if (nextGateway == null) {
                return null;
            }
            if (_attemptedAsyncGateways.contains(nextGateway)) {
                _attemptedAsyncGateways.clear();
                return null;
            }
            _attemptedAsyncGateways.add(nextGateway);
            _asyncHostGateway = nextGateway;
            return nextGateway.address();
        }

    }

    @Override
    protected SocketAddress getConnectAddress(int preferredPartitionNumber, SocketAddress preferredHost) throws StateServerChannelException {
        synchronized (_gateways) {
            GatewayDescriptor gatewayDescriptor;

            // A preferred host is returned as given, ahead of any partition lookup and with no
            // check that it is active.
            if (preferredHost != null)
                return preferredHost;

            // A negative partition number means no preference, so any active gateway is chosen at
            // random.
            if (preferredPartitionNumber < 0) {
                gatewayDescriptor = _gateways.getRandomActiveGateway();
            } else {
                gatewayDescriptor = _gateways.get(preferredPartitionNumber);
                if (gatewayDescriptor == null || !gatewayDescriptor.isActive()) {
                    gatewayDescriptor = _gateways.getRandomActiveGateway();
                }
            }

            if (gatewayDescriptor != null) {
                return gatewayDescriptor.address();
            }

            String msg = "No active gateways available. Unable to access StateServer.";
            _logger.warn("getConnectAddress() {} Gateways: {}", msg, _gateways);
            throw new StateServerChannelException(msg);
        }
    }

    @Override
    public SocketAddress connectFailed(SocketAddress failedAddress) {
        synchronized (_gateways) {
            SocketAddress addressToTry;

            // Only a gateway that is still active is switched off, so addressBecameInactive is
            // true just for the call that made the change. For example, with A and B, A fails and
            // B is returned; when B then fails, null is returned and the reactivator is scheduled
            // once.
            GatewayDescriptor gatewayDescriptor = _gateways.get(failedAddress);
            boolean addressBecameInactive = false;
            if (gatewayDescriptor != null && gatewayDescriptor.isActive()) {
                _logger.info("connectFailed({}) Setting gateway for failed address to inactive.",
                        NetUtils.formatHostAddress(failedAddress));

                gatewayDescriptor.setActive(false);
                addressBecameInactive = true;
            }

            gatewayDescriptor = _gateways.getRandomActiveGateway();
            if (gatewayDescriptor != null) {
                addressToTry = gatewayDescriptor.address();
                _logger.debug("connectFailed({}) Returning {} to try as an alternate. Gateways: {}",
                        NetUtils.formatHostAddress(failedAddress), NetUtils.formatHostAddress(addressToTry), _gateways);
            } else {
                addressToTry = null;
                if (addressBecameInactive) {
                    scheduleTimedEvent(new GatewayReactivator(), 20000L, false);
                }
            }

            return addressToTry;
        }
    }

    /**
     * After its 20 s delay it marks every gateway active again, but only if none became active in
     * the meantime.
     */
    private class GatewayReactivator extends TimerTask {
        @Override
        public void run() {
            synchronized (_gateways) {
                GatewayDescriptor g = _gateways.getRandomActiveGateway();
                if (g == null) {
                    _logger.warn("GatewayReactivator() Resetting all gateways back to active.");
                    _gateways.setAllActive(true);
                }
            }
        }
    }

    @Override
    public boolean getLocalHostPresent() {
        return _localHostPresent;
    }

    @Override
    protected String getIoServiceName() {
        return "RemoteClient";
    }

    @Override
    protected int getMaxConnectRetries() {
        return _maxRemoteConnectRetries;
    }

    /**
     * Request retries share the configured remote connect retry count.
     */
    @Override
    protected int getMaxRequestRetries() {
        return _maxRemoteConnectRetries;
    }

    @Override
    protected int getConnectRetryWaitMillis() {
        // The same fixed 500 ms wait is used between passes of the initial gateway load.
        return 500;
    }

    public boolean usePrivateGateways() {
        return _usePrivateGateways;
    }
}
