// Stand-in for the store server: the client's event session when the stand-in refuses its registration.
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.standin.StandIn;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class EventRegistrationTest extends StandIn {

    @Test
    public void refusedRegistrationClosesTheSessionWithARefusalAsRetryCause() throws Exception {
        EventNotificationChannel channel = EventNotificationChannel.getInstance();
        AsyncEventHandler handler = new AsyncEventHandler(null, new HashSet<Integer>(), channel, true, 1);
        CountDownLatch closed = new CountDownLatch(1);
        channel.openSession(new InetSocketAddress("127.0.0.1", server.getPort()), handler, f -> closed.countDown());
        // an auxiliary session naming an epoch and cookie this server never issued
        Future<?> registration = Executors.newSingleThreadExecutor().submit(() -> {
            handler.registerHandler(1, 1L);
            return null;
        });
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertTrue(handler.getRetryCause() instanceof EventRegistrationRefusedException);
        assertFalse(handler.isRegisteredWithStateServer());
        // the channel ends the pending registration this way before it moves on to the next gateway
        handler.terminateRequest();
        registration.get(5, TimeUnit.SECONDS);
    }
}
