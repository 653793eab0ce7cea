/*
 * Declares how to open an IoSession to an address with a handler, connector settings and a proxy
 * address, throwing IOException on failure.
 */
package com.gallenia.soss.client.messaging.io;

import java.io.IOException;
import java.net.SocketAddress;

public interface IoConnector {

    public IoSession connect(
            final SocketAddress address,
            final IoHandler handler,
            final IoConnectorConfig connectorConfig,
            final SocketAddress proxyAddress
    ) throws IOException;

}
