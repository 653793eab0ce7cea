/*
 * Handle on one connection: its id, remote address, idle and request timeouts, handler and closing
 * state, plus blocking and callback-based request sending.
 */
package com.gallenia.soss.client.messaging.io;

import java.net.SocketAddress;

public interface IoSession {

  void close();

  IoFuture getCloseFuture();

  IoHandler getHandler();

  int getId();

  int getIdleTimeoutSeconds();

  SocketAddress getRemoteAddress();

  int getRequestTimeoutSeconds();

  boolean isClosing();

  void asyncSendReceive(Object request); // to be received via a callback
  
  void syncSendReceive(Object request);

}
