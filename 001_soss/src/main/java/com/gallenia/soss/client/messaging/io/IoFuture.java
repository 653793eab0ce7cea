/*
 * A ListenableFuture whose result is an IoSession, and which also exposes that session through
 * getSession.
 */
package com.gallenia.soss.client.messaging.io;

import com.gallenia.soss.client.da.ListenableFuture;

public interface IoFuture extends ListenableFuture<IoSession> {

    public IoSession getSession();

}
