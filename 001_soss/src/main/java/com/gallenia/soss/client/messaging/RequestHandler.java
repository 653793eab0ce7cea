/*
 * Represents one session to a state server host: it holds the current request and its reply or
 * error, reports the host address and closing state, and sends requests.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.ListenableFuture;

import java.net.SocketAddress;

public interface RequestHandler {
    public StateServerRequest<?> getRequest();

    public void setReply(StateServerReply<?> reply);

    public void setException(Throwable exception);

    public SocketAddress getHostAddress();

    public boolean hasStartedClosing();

    public boolean hasFinishedClosing();

    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendRequest(Q request) throws SessionClosingException;

    /**
     * The channel sends gateway-list requests through this method and attaches its reload callback
     * to the returned future.
     */
    public <Q extends StateServerRequest<Y>, Y extends StateServerReply<Q>> ListenableFuture<Y> sendRequestAsync(Q request) throws SessionClosingException;
}
