/*
 * Opens and drives one client connection to a state server, optionally over TLS and optionally
 * through a proxy that is asked which host it reached until it reports the wanted one.
 * getOpenedSession builds the session, applies socket settings and connects, closing the socket
 * before rethrowing on failure. Requests run one at a time: syncSendReceive encodes onto the
 * socket, blocks decoding the reply and reports both to the IoHandler, while asyncSendReceive
 * hands the request to a lazily started AsyncSessionCommunicator. Timer registrations switch
 * between idle timing between requests and request timing during one, and their expirations return
 * through setTimerCompletion. close runs at most once.
 */
package com.gallenia.soss.client.messaging.io;

import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.messaging.MessageDeserializationException;
import com.gallenia.soss.client.messaging.StateServerReply;
import com.gallenia.soss.client.messaging.StateServerRequest;
import com.gallenia.soss.client.messaging.messages.HostIdRequest;
import com.gallenia.soss.client.messaging.messages.MessageHeader;
import com.gallenia.soss.client.messaging.messages.MessageTypes;
import com.gallenia.soss.client.util.FutureImpl;
import com.gallenia.soss.client.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@code SocketSession} class represents a {@code Session} over a socket.
 */
class SocketSession implements IoSession, Timeable {
    /**
     * Shared by all sessions, so ids count up from 1 (incrementAndGet adds before returning);
     * toString prefixes the remote address with this id.
     */
    private static final AtomicInteger _nextId = new AtomicInteger(0);
    private final int _id;
    /**
     * Not final because a proxied connect replaces it with a fresh socket each time the proxy
     * reports the wrong host.
     */
    private Socket _socket;
    private final IoHandler _handler;
    private final IoMessageEncoder _encoder;
    private final IoMessageDecoder _decoder;
    private final int _idleTimeoutSeconds;
    private final int _requestTimeoutSeconds;
    private final Timer _requestTimer;
    private final Timer _idleTimer;
    private final Object _lockObject;
    private final boolean _useSSL;

    /**
     * Set by socketConnect: the socket's real peer when connecting directly, but the requested
     * endpoint rather than the proxy when a proxy is used; null before connecting.
     */
    private SocketAddress _remoteAddress;

    /**
     * A null value makes socketConnect connect straight to the endpoint.
     */
    private SocketAddress _proxyAddress;
    private OutputStream _out;
    private InputStream _in;
    private final IoFutureImpl _closeFuture;
    /**
     * Sized to the decoder's header length and reused for the proxy host ID reply and for every
     * decoded reply, which relies on replies being read one at a time.
     */
    private final byte[] _header;

    private AsyncSessionCommunicator _communicator;
    /**
     * Epochs at which the matching Timer expires this session; written by Timer.startTiming
     * through setTimerEpoch and compared with the timer's current epoch on each tick.
     */
    private int _requestTimerEpoch;
    private int _idleTimerEpoch;
    /**
     * Set only after the connect succeeds; close uses it to decide whether to call sessionClosed
     * and complete the close future.
     */
    private boolean _isOpened;
    /**
     * Non-null while syncSendReceive has a request outstanding; both send methods reject a new
     * request during that window.
     */
    private Object _request;
    /**
     * Once set it is never cleared, which makes close run only once and makes later send calls
     * fail.
     */
    private boolean _isClosing;

    private final Logger _logger;

    /**
     * Opens a {@code SocketSession} at the specified {@link SocketAddress} and returns it.
     *
     * @param address       The {@code SocketAddress} to connect to.
     * @param handler       The {@link IoHandler} to receive event callbacks.
     * @param connectorConfig  The {@link IoConnectorConfig} to use.
     * @param socketConfig  The {@link SocketConfig} to use.
     * @param proxyAddress  The proxy {@code SocketAddress} to connect through, or {@code null} to connect directly.
     * @return The newly-created {@code SocketSession}.
     */
    static SocketSession getOpenedSession(
            SocketAddress address,
            IoHandler handler,
            IoConnectorConfig connectorConfig,
            SocketConfig socketConfig,
            SocketAddress proxyAddress)
            throws IOException {

        SocketSession session = new SocketSession(
                handler,
                connectorConfig.getEncoder(),
                connectorConfig.getDecoder(),
                connectorConfig.getIdleTimeoutSeconds(),
                connectorConfig.getRequestTimeoutSeconds(),
                connectorConfig.useSSL(),
                proxyAddress);

        // Options are applied while the socket is still unconnected; on a proxied connect only
        // this first socket gets them, since replacement sockets are created directly in
        // socketConnect.
        socketConfig.configureSocket(session._socket);
        try {
            session.open(address, connectorConfig.getConnectTimeoutMillis());
        } catch (IOException | RuntimeException e) {
            // The caller never receives a session that failed to open, so its socket is closed
            // here; a failure while closing is attached as suppressed so it does not hide the
            // original exception.
            try {
                session._socket.close();
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }

        return session;
    }

    /**
     * Private constructor. The socket remains unconnected.
     */
    private SocketSession(
            IoHandler handler,
            IoMessageEncoder encoder,
            IoMessageDecoder decoder,
            int idleTimeoutSeconds,
            int requestTimeoutSeconds,
            boolean useSSL,
            SocketAddress proxyAddress) throws IOException {

        _id = _nextId.incrementAndGet();
        _useSSL = useSSL;
        // The socket is created unconnected; getSSLSocket can read trustAllCerts here because
        // instance field initializers run before this constructor body.
        _socket = _useSSL ? getSSLSocket() : new Socket();

        _handler = handler;
        _encoder = encoder;
        _decoder = decoder;
        _idleTimeoutSeconds = idleTimeoutSeconds;
        _requestTimeoutSeconds = requestTimeoutSeconds;
        // Timer.getInstance keeps one shared Timer per interval in seconds, so sessions with equal
        // timeouts share a timer thread; an interval of 0 gives a timer whose startTiming does
        // nothing, so that timeout never fires.
        _idleTimer = Timer.getInstance(idleTimeoutSeconds, getClass().getSimpleName());
        _requestTimer = Timer.getInstance(requestTimeoutSeconds, getClass().getSimpleName());

        _lockObject = new Object();
        _remoteAddress = null;

        _proxyAddress = proxyAddress;
        _out = null;
        _in = null;

        _closeFuture = new IoFutureImpl();
        _header = new byte[decoder.getHeaderSize()];

        _communicator = null;
        _isOpened = false;
        _request = null;
        _isClosing = false;

        _logger = LogManager.getLogger(getClass());
    }

    /**
     * Builds an unconnected client-mode SSLSocket limited to TLSv1.2, initialised with the trust
     * managers in trustAllCerts.
     */
    private SSLSocket getSSLSocket() throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            SSLSocketFactory factory = sslContext.getSocketFactory();

            SSLSocket sslsocket =(SSLSocket) factory.createSocket();
            sslsocket.setUseClientMode(true);
            sslsocket.setNeedClientAuth(false);
            sslsocket.setEnabledProtocols(new String[]{"TLSv1.2"});
            return sslsocket;
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // Context setup failures are wrapped in IOException so callers of the constructor
            // handle only I/O failures.
            throw new IOException("Cannot establish secure connection to the server", e);
        }
    }

    /**
     * Connects to the endpoint, either directly or through the proxy, starts idle timing
     * and notifies the handler that the session has been opened.
     * @param address Endpoint address
     * @param connectTimeoutMillis Socket connection timeout
     * @throws IOException
     */
    private void open(SocketAddress address, int connectTimeoutMillis) throws IOException {

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("open({}) entered; Address: {}", this, NetUtils.formatHostAddress(address));
        }

        socketConnect(address, connectTimeoutMillis);

        // Idle timing starts only after the connect succeeds; _isOpened is set before
        // sessionOpened, so a close made from inside that callback still reports sessionClosed.
        _idleTimer.startTiming(this);
        _isOpened = true;
        try {
            _handler.sessionOpened(this);
        } catch (Throwable e) {
            _handler.exceptionCaught(this, e);
        }

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("open({}) returning", this);
        }
    }

    /**
     * Connects the socket. When a proxy is used, connections to the proxy are repeated until
     * the proxy reports the desired host ID, or until a host is reported a second time.
     */
    private void socketConnect(SocketAddress address, int connectTimeoutMillis) throws IOException {
        // Direct connection: the addresses and streams come from the connected socket.
        if (_proxyAddress == null) {
            _socket.connect(address, connectTimeoutMillis);
            _remoteAddress = _socket.getRemoteSocketAddress();
            _out = _socket.getOutputStream();
            _in = _socket.getInputStream();
        } else {
            _remoteAddress = address;
            // The endpoint's address, converted by NetUtils.iPAddressToUInt, is the host ID the
            // proxy must report; an address that is not an InetSocketAddress throws
            // ClassCastException, which getOpenedSession handles by closing the socket.
            int desiredHostId = NetUtils.iPAddressToUInt(((InetSocketAddress) address).getAddress());
            Set<Integer> seenHosts = new HashSet<>();
            // Each pass connects to the proxy, sends a HostIdRequest and reads only a header whose
            // param1 names the host reached. Example: wanted ID 10, replies 11, 12, then 11 again;
            // the repeat of 11 fails the connect listing hosts 11 and 12.
            while (true) {
                _socket.connect(_proxyAddress, connectTimeoutMillis);
                _out = _socket.getOutputStream();
                _in = _socket.getInputStream();
                _encoder.encode(_out, new HostIdRequest());

                // A stream that ends before the whole header arrives is treated as a failure.
                int headerBytesRead = 0;
                // InputStream.read may return fewer bytes than asked, so reading repeats until the
                // header is full.
                while (headerBytesRead < _header.length) {
                    int count = _in.read(_header, headerBytesRead, _header.length - headerBytesRead);
                    if (count < 0) {
                        throw new IOException("Error reading host ID.");
                    }
                    headerBytesRead += count;
                }

                MessageHeader header = null;
                try {
                    header = MessageHeader.get(ByteBuffer.wrap(_header));
                } catch (MessageDeserializationException e) {
                    throw new IOException("Error reading host ID.", e);
                }

                // Fails on a missing header, a negative return code or any reply type other than
                // the host IP reply; the message includes the header text, which may be null.
                if (header == null || header.getReturnCode() < 0 || header.getMessageType() != MessageTypes.CLMSG_HOST_IP_RPY_MSG) {
                    throw new IOException("Error reading host ID:" + header);
                }

                int currentlyConnectedHostId = header.getParam1();
                if (currentlyConnectedHostId == desiredHostId) {
                    break;
                } else {
                    if (seenHosts.contains(currentlyConnectedHostId)) {
                        throw new IOException("Cannot connect to host " + address + ". Host tried:" + seenHosts);
                    }
                    seenHosts.add(currentlyConnectedHostId);
                    // we got the wrong host - request a new connection:
                    closeSocketAndStreams();
                    // A closed socket cannot be reconnected, so the next attempt gets a new plain
                    // or SSL socket to match _useSSL.
                    _socket = _useSSL ? getSSLSocket() : new Socket();
                }
            }
        }
    }

    @Override
    public String toString() {
        return _id + "-" + NetUtils.formatHostAddress(_remoteAddress);
    }

    //------------ Timeable methods ------------//
    
    @Override
    public void setTimerEpoch(Timer timer, int epoch) {
        // The Timer passes itself, so comparing by identity picks which epoch field it reads or
        // writes; the request timer is checked first.
        if (timer == _requestTimer) {
            _requestTimerEpoch = epoch;
        } else if (timer == _idleTimer) {
            _idleTimerEpoch = epoch;
        } else {
            throw new AssertionError("setTimerEpoch() called with invalid timer.");
        }
    }

    @Override
    public int getTimerEpoch(Timer timer) {
        if (timer == _requestTimer) {
            return _requestTimerEpoch;
        } else if (timer == _idleTimer) {
            return _idleTimerEpoch;
        } else {
            throw new AssertionError("getTimerEpoch() called with invalid timer.");
        }  
    }

    @Override
    public void setTimerCompletion(Timer timer) {

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("setTimerCompletion({}) entered", this);
        }

        try {
            // Called on the Timer thread after this session has been removed from that timer's
            // queue; a timer matching neither field is ignored.
            if (timer == _requestTimer) {
                _handler.messageTimeout(this);
            } else if (timer == _idleTimer) {
                _handler.sessionIdle(this);
            }
        } catch (Throwable e) {
            _handler.exceptionCaught(this, e);
        }

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("setTimerCompletion({}) returning", this);
        }
    }

    
    //------------ IoSession methods ------------//
    
    @Override
    public IoFuture getCloseFuture() {
        return _closeFuture;
    }

    @Override
    public IoHandler getHandler() {
        return _handler;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public int getIdleTimeoutSeconds() {
        return _idleTimeoutSeconds;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return _remoteAddress;
    }

    @Override
    public int getRequestTimeoutSeconds() {
        return _requestTimeoutSeconds;
    }

    @Override
    public boolean isClosing() {
        // Read under the lock because close sets the flag from another thread.
        synchronized (_lockObject) {
            return _isClosing;
        }
    }

    private void closeSocketAndStreams() {
        try {
            // Plain sockets are half-closed in both directions first; SSLSocket implementations
            // reject shutdownInput and shutdownOutput, so those sockets skip straight to closing
            // the streams.
            if (!(_socket instanceof SSLSocket)) {
                _socket.shutdownOutput();
                _socket.shutdownInput();
            }
            _out.close();
            _in.close();
        } catch (IOException e) {
            _handler.exceptionCaught(this, e);
        }

        try {
            // Kept in its own try so a stream failure above still lets the socket close; each
            // failure is reported to exceptionCaught.
            _socket.close();
        } catch (IOException e) {
            _handler.exceptionCaught(this, e);
        }
    }

    @Override
    public void close() {

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("close({}) entered", this);
        }

        boolean isOpened;
        synchronized (_lockObject) {
            if (_isClosing) {
                // no point issuing spurious close and failing; we're done
                return;
            }
            _isClosing = true;
            // Stopping the communicator under the same lock that asyncSendReceive holds for
            // dispatch means no request is dispatched once closing has begun.
            if (_communicator != null) {
                _communicator.stop();
            }
            isOpened = _isOpened;

            // cancel timers
            _requestTimer.stopTiming(this);
            _idleTimer.stopTiming(this);
        }

        // Socket shutdown happens outside the lock, so a syncSendReceive blocked in decode on
        // another thread does not stall close; closing the socket makes that blocked read throw,
        // which is reported through exceptionCaught.
        closeSocketAndStreams();

        // A session that never finished opening gets no sessionClosed call and its close future is
        // left incomplete.
        if (isOpened) {
            try {
                _handler.sessionClosed(this);
            } catch (Throwable e) {
                _handler.exceptionCaught(this, e);
            }
            _closeFuture.setComplete(this); // inform everyone this session is closed
        }

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("close({}) returning", this);
        }
    }

    @Override
    public void asyncSendReceive(Object request) {

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("asyncSendReceive({}) entered", this);
        }
        
        // A null request throws straight to the caller; the closing and busy cases below are
        // reported through exceptionCaught instead.
        if (request == null) {
            throw new NullPointerException("request must not be null.");
        }

        try {
            synchronized (_lockObject) {
                if (_isClosing) {
                    throw new IOException("Session has been closed.");
                }

                // This method does not set _request itself, so this rejects an async request only
                // while a synchronous one is outstanding.
                if (_request != null) {
                    throw new IllegalStateException("Already processing a request.");
                }

                // start communicator if first request
                if (_communicator == null) {
                    // Created on the first async request and reused afterwards; dispatch happens
                    // under the lock so it cannot race with close stopping the communicator.
                    _communicator = new AsyncSessionCommunicator(this);
                    _communicator.start();
                }
                _communicator.dispatch(request);
            }
        } catch (Throwable e) {
            _handler.exceptionCaught(this, e);
        }

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("asyncSendReceive({}) returning", this);
        }
    }

    @Override
    public void syncSendReceive(Object request) {

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("syncSendReceive({}) entered", this);
        }
		
        if (request == null) {
            throw new NullPointerException("request must not be null.");
        }

        try {
            synchronized (_lockObject) {
                if (_isClosing) {
                    throw new IOException("Session has been closed.");
                }

                if (_request != null) {
                    throw new IllegalStateException("Already processing a request.");
                }

                // Claiming the session and switching from idle to request timing happen in one
                // lock hold; if the request timer expires first, messageTimeout runs on the timer
                // thread while this thread is still blocked in decode.
                _request = request;
                _idleTimer.stopTiming(this);
                _requestTimer.startTiming(this);
            }

            long start = 0L;
            long stop;
            String msg = "";

            if (NamedCache.isVerboseLoggingEnabled()) {
                // Verbose logging assumes the request is a StateServerRequest and the reply a
                // StateServerReply; the nanoTime pairs measure encode and decode separately.
                StateServerRequest<?> req = (StateServerRequest<?>)request;
                msg = String.format("Sending request: %s", req);
                _logger.trace(msg);
                start = System.nanoTime();
            }
            // Encode and decode run outside the lock, so isClosing and close are not held up by a
            // slow round trip.
            _encoder.encode(_out, request);
            if (NamedCache.isVerboseLoggingEnabled()) {
                stop = System.nanoTime();

                StateServerRequest<?> req = (StateServerRequest<?>)request;
                msg = String.format("Request sent: %s in %s nanoseconds",req,(stop-start));
                _logger.trace(msg);
            }

            _handler.messageSent(this, request);

            if (NamedCache.isVerboseLoggingEnabled()) {
                start = System.nanoTime();
            }
            Object reply = _decoder.decode(_in, _header, _handler);
            if (NamedCache.isVerboseLoggingEnabled()) {
                stop = System.nanoTime();
                StateServerReply<?> rep = (StateServerReply<?>) reply;
                msg = String.format("Reply received: %s in %s nanoseconds",rep,(stop-start));
                _logger.trace(msg);
            }
            

            // Timing goes back to idle and the session is freed before messageReceived, so the
            // handler may send its next request from inside that callback.
            synchronized (_lockObject) {
                _requestTimer.stopTiming(this);
                _idleTimer.startTiming(this);
                _request = null;
            }

            _handler.messageReceived(this, reply);

        } catch (Throwable e) {
            // On any failure _request and the request timer are left as they were, so later send
            // calls see the session as busy until it is closed.
            _handler.exceptionCaught(this, e);
        }

        if (NamedCache.isVerboseLoggingEnabled()) {
            _logger.trace("syncSendReceive({}) returning", this);
        }
    }

    //------------ Helper classes ------------//
    
    /**
     * The {@code IoFutureImpl} extends the partial implementation of
     * a {@link FutureImpl} for {@link IoSession} objects. This implementation
     * provides a method to return the {@link IoSession} object associated
     * with it.
     */
    private class IoFutureImpl extends FutureImpl<IoSession> implements IoFuture {

        @Override
        public IoSession getSession() {
            // Returns the enclosing session so listeners on the close future can tell which
            // session closed.
            return SocketSession.this;
        }
    }

    /**
     * Trust managers that validate server and client certificates against the platform's default trust store.
     */
    final TrustManager[] trustAllCerts = defaultTrustManagers();

    /**
     * Uses the platform's default trust manager algorithm; init with a null KeyStore selects the
     * default trust store. This runs for every session, SSL or not, because trustAllCerts is an
     * instance field, and a failure surfaces as IllegalStateException while the session is being
     * built.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("Cannot initialize default trust managers", e);
        }
    }
}
