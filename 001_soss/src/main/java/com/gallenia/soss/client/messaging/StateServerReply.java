package com.gallenia.soss.client.messaging;

/**
 * Reply for request type Q, built by Q.getReplyMessage during decoding.
 */
public interface StateServerReply<Q extends StateServerRequest<?>> {

    /**
     * Buffer for any 'extra' bytes contained in the reply message,
     * filled by the StateServerReplyDecoder; may be null.
     */
    byte[] getBytes();

    void releaseResources();

    int getGatewayVersion();
}
