/*
 * Collects optional socket options and applies them to a Socket. Each setter stores its value and
 * marks it as set. configureSocket changes only the options marked set and leaves the rest at the
 * socket's own defaults.
 */
package com.gallenia.soss.client.messaging.io;

import java.net.Socket;
import java.net.SocketException;

public class SocketConfig {

    private int _receiveBufferSize;
    private int _sendBufferSize;
    private boolean _tcpNoDelay;
    private boolean _isReceiveBufferSizeSet;
    private boolean _isSendBufferSizeSet;
    private boolean _isTcpNoDelaySet;

    public SocketConfig() {
        _receiveBufferSize = 0;
        _sendBufferSize = 0;
        _tcpNoDelay = false;
        _isReceiveBufferSizeSet = false;
        _isSendBufferSizeSet = false;
        _isTcpNoDelaySet = false;
    }

    /**
     * There is no range check here, so a size of 0 or less fails only later, when configureSocket
     * passes it to Socket.setReceiveBufferSize, which rejects it with IllegalArgumentException.
     */
    public void setReceiveBufferSize(final int sizeBytes) {
        _receiveBufferSize = sizeBytes;
        _isReceiveBufferSizeSet = true;
    }

    public void setSendBufferSize(final int sizeBytes) {
        _sendBufferSize = sizeBytes;
        _isSendBufferSizeSet = true;
    }

    public void setTcpNoDelay(final boolean on) {
        _tcpNoDelay = on;
        _isTcpNoDelaySet = true;
    }

    public void configureSocket(final Socket socket) throws SocketException {
        if (_isReceiveBufferSizeSet) {
            socket.setReceiveBufferSize(_receiveBufferSize);
        }
        if (_isSendBufferSizeSet) {
            socket.setSendBufferSize(_sendBufferSize);
        }
        if (_isTcpNoDelaySet) {
            socket.setTcpNoDelay(_tcpNoDelay);
        }
    }

}
