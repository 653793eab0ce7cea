/*
 * Contract for a request message: it supplies its serialized header and body for the encoder,
 * creates the matching reply from a received header, and names the preferred partition and host
 * that StateServerChannel uses to choose a server.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.messages.MessageHeader;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Interface class for request messages sent to StateServer via {@link com.gallenia.soss.client.messaging.StateServerChannel}
 */
public interface StateServerRequest<Y extends StateServerReply<?>> {
    ByteBuffer getSerializedHeader();

    ByteBuffer getSerializedBody();

    /**
     * Called by StateServerReplyDecoder with the header in native byte order. A thrown exception
     * is passed to the handler.
     */
    Y getReplyMessage(RequestHandler requestHandler, ByteBuffer headerBuf) throws StateServerException;

    void releaseResources();

    int getPreferredPartitionNumber();

    SocketAddress getPreferredHost();

    MessageHeader getRequestHeader();
}
