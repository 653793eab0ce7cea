package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.map.impl.ServerConnectionPool;

import java.net.SocketAddress;

/**
 * A client channel that sends every connection, whatever the partition or preferred host, to the
 * configured local server address.
 */
public class LocalClientConnectionChannel extends ClientConnectionChannel {

	private SocketAddress _localServerAddress;
	private int _maxLocalConnectRetries;
	
	private boolean _lastAsyncAddressWasNull = false;

	protected LocalClientConnectionChannel(ClientConfiguration config) {
		super(config);

		_maxLocalConnectRetries = config.getMaxLocalConnectRetries();
		_localServerAddress = config.getLocalServerAddress();
		// SSL is turned off for local connections.
		_useSSL = false;
		
		_serverConnectionPool = new ServerConnectionPool(32, true);

		_logger.info("Local client initialized with max retries = '{}' and max access time = '{}' and local host = '{}'.", 
				        new Object[]{_maxLocalConnectRetries, getMaxAccessSeconds(), _localServerAddress});
	}
	
	@Override
	public SocketAddress getAsyncConnectAddress() {
		return _localServerAddress;
	}
	
	@Override
	protected SocketAddress getNextAsyncConnectAddress() {
		//There may be more than one async channel, so we need to make sure the other channel have a
		// chance to connect. Let the application retry for a while when asynchronous requests are made
		// while all async channels are disconnected.
		// Alternates between null and the local server address.
		synchronized(this) {
			// The flag starts false, so the first call returns null and later calls alternate.
			// Holding the lock keeps the alternation strict across concurrent callers.
			boolean returnNullThisTime = !_lastAsyncAddressWasNull;
			_lastAsyncAddressWasNull = returnNullThisTime;
			if(returnNullThisTime) {
				return null;
			}
			return _localServerAddress;
		}
	}

	@Override
	protected SocketAddress getConnectAddress(int preferredPartitionNumber, SocketAddress preferredHost) {
		// always connects to the local server
		return _localServerAddress;
	}

	@Override
	protected String getIoServiceName() {
		return "LocalClient";
	}
	
	@Override
	// the local client always has the local host present
	public boolean getLocalHostPresent(){
		return true;
	}

	@Override
	protected int getMaxConnectRetries() {
		return _maxLocalConnectRetries;
	}

	@Override
	protected int getMaxRequestRetries() {
		// A request is tried only once; retrying is left to connection attempts.
		return 1;
	}
	
	@Override
	protected int getConnectRetryWaitMillis() {
		// Wait between local connect attempts, in milliseconds; the attempt limit comes from the
		// configuration.
		return 500;
	}
}
