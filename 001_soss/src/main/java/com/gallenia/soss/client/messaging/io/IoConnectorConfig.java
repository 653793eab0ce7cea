/*
 * Holds the encoder and decoder a connection needs, plus connect, idle and request timeouts and an
 * SSL switch. The codecs are fixed at construction and must be non-null. The timeouts start at 0
 * and their setters accept 0 or more, and SSL stays off until it is set. Every getter except
 * useSSL is package-private, so only classes in this package read the settings.
 */
package com.gallenia.soss.client.messaging.io;

public class IoConnectorConfig {

    private IoMessageEncoder _encoder;
    private IoMessageDecoder _decoder;
    private int _connectTimeoutMillis;
    private int _idleTimeoutSeconds;
    private int _requestTimeoutSeconds;
    private boolean _useSSL;

    public IoConnectorConfig(
            final IoMessageEncoder encoder,
            final IoMessageDecoder decoder
    ) {
        _encoder = null;
        _decoder = null;
        _connectTimeoutMillis = 0;
        _idleTimeoutSeconds = 0;
        _requestTimeoutSeconds = 0;
        _useSSL = false;
        // Both codecs are checked before either is stored; a null throws NullPointerException and
        // no instance is returned.
        if (null == encoder) {
            throw new NullPointerException("encoder must not be null.");
        }
        if (null == decoder) {
            throw new NullPointerException("decoder must not be null.");
        }
        _encoder = encoder;
        _decoder = decoder;
    }

    IoMessageEncoder getEncoder() {
        return _encoder;
    }

    IoMessageDecoder getDecoder() {
        return _decoder;
    }

    public void setConnectTimeoutMillis(final int connectTimeoutMillis) {
        // Zero is allowed, while a negative value throws IllegalArgumentException and leaves the
        // earlier value in place; the other two timeout setters follow the same rule.
        if (0 > connectTimeoutMillis) {
            throw new IllegalArgumentException(
                    "connectTimeoutMillis must not be less than 0."
            );
        }
        _connectTimeoutMillis = connectTimeoutMillis;
    }

    int getConnectTimeoutMillis() {
        return _connectTimeoutMillis;
    }

    public void setIdleTimeoutSeconds(final int idleTimeoutSeconds) {
        if (0 > idleTimeoutSeconds) {
            throw new IllegalArgumentException(
                    "idleTimeoutSeconds must not be less than 0."
            );
        }
        _idleTimeoutSeconds = idleTimeoutSeconds;
    }

    int getIdleTimeoutSeconds() {
        return _idleTimeoutSeconds;
    }

    public void setRequestTimeoutSeconds(final int requestTimeoutSeconds) {
        if (0 > requestTimeoutSeconds) {
            throw new IllegalArgumentException(
                    "requestTimeoutSeconds must not be less than 0."
            );
        }
        _requestTimeoutSeconds = requestTimeoutSeconds;
    }

    int getRequestTimeoutSeconds() {
        return _requestTimeoutSeconds;
    }

    public void setUseSSL(final boolean useSSL) {
        _useSSL = useSSL;
    }

    public boolean useSSL() {
        return _useSSL;
    }

}
