/*
 * Opens socket-based sessions. connect checks that the address, handler and connector config are
 * non-null, then hands them, the proxy address and the SocketConfig given at construction to
 * SocketSession.getOpenedSession.
 */
package com.gallenia.soss.client.messaging.io;

import java.io.IOException;
import java.net.SocketAddress;

public class SocketConnector implements IoConnector {

    private SocketConfig _socketConfig;

    public SocketConnector(final SocketConfig socketConfig) {
        if (null == socketConfig) {
            throw new NullPointerException("socketConfig must not be null.");
        }
        _socketConfig = socketConfig;
    }

    @Override
    public IoSession connect(
            final SocketAddress address,
            final IoHandler handler,
            final IoConnectorConfig connectorConfig,
            final SocketAddress proxyAddress
    ) throws IOException {
        if (null == address) {
            throw new NullPointerException("address must not be null.");
        }
        if (null == handler) {
            throw new NullPointerException("handler must not be null.");
        }
        if (null == connectorConfig) {
            throw new NullPointerException("connectorConfig must not be null.");
        }
        // proxyAddress is not checked, so a null reaches getOpenedSession unchanged, and the same
        // SocketConfig instance is passed for every session this connector opens.
        return SocketSession.getOpenedSession(
                address,
                handler,
                connectorConfig,
                _socketConfig,
                proxyAddress
        );
    }

}
