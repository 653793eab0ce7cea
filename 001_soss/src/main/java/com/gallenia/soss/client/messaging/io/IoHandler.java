/*
 * Callbacks for session events: opening, idleness, sending an encoded message, request timeout,
 * receiving a decoded message, caught errors and closing.
 */
package com.gallenia.soss.client.messaging.io;

public interface IoHandler {

  void sessionOpened(final IoSession session);

  void sessionIdle(final IoSession session);

  void messageSent(final IoSession session, final Object encodedMessage);

  void messageTimeout(final IoSession session);

  void messageReceived(final IoSession session, final Object decodedMessage);

  void exceptionCaught(final IoSession session, final Throwable cause);

  void sessionClosed(final IoSession session);

}
