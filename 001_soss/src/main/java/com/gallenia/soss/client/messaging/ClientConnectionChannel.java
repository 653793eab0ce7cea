/*
 * Holds one channel per process, built on first request from a fresh ClientConfiguration as either
 * a local or a remote channel subclass. Each channel keeps the access time limit from its
 * configuration and owns a daemon timer on which subclasses schedule one-shot or repeating tasks.
 * Subclasses supply the server connection pool and the addresses used for async connects.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.StateServerChannelException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.map.impl.ServerConnectionPool;

import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Base for channels that maintain server connection pools. 
 */
public abstract class ClientConnectionChannel extends StateServerChannel {
    private static ClientConnectionChannel _channel = null;
    private static Object _lockObject = new Object();
    /**
     * Single permit so that at most one thread at a time builds a configuration and channel.
     */
    private static Semaphore _channelCreateGuard = new Semaphore(1);

    protected ServerConnectionPool _serverConnectionPool;
    private int _maxAccessSeconds;
    private Timer _timer;

    protected ClientConnectionChannel(ClientConfiguration config) {
        _logger.debug("Initializing channel.");

        _maxAccessSeconds = config.getMaxAccessSeconds();

        startTimerThread();
    }

    /**
     * Return the shared channel, creating it on first use.
     *
     * @return The shared channel.
     * @throws StateServerException
     */
    public static ClientConnectionChannel getInstance() throws StateServerException {
        //get the channel -- if it doesn't exist, create it
        ClientConnectionChannel chan = null;
        // Tracks whether the permit was taken, so the finally block releases it only if acquire
        // succeeded and was not interrupted.
        boolean guardAcquired = false;

        synchronized (_lockObject){
            // Fast path: once a channel exists, callers return here without touching the
            // semaphore.
            if(_channel != null) {
                return _channel;
            }
        }

        try
        {
             _channelCreateGuard.acquire();
             guardAcquired = true;

             synchronized (_lockObject){
                 // Checked again after taking the permit, because another thread may have built
                 // the channel while this one waited.
                 if(_channel != null) {
                     return _channel;
                 }
             }

             // Configuration errors propagate from here with _channel still null, so the next call
             // tries again.
             ClientConfiguration config = new ClientConfiguration();
             // Setting the system property soss.client.remote to "true" gives a remote channel
             // even when the configuration asks for a local client.
             boolean forceRemote = "true".equals(System.getProperty("soss.client.remote"));

             if (config.isLocalClient() && !forceRemote)
                 chan = new LocalClientConnectionChannel(config);
             else
                 chan = new RemoteClientConnectionChannel(config);

             synchronized(_lockObject)
             {
                 _channel = chan;
                 return chan;
             }
         } catch (InterruptedException e)
        {
            throw new StateServerChannelException("Unable to create channel.", e);
        }
        finally 
        {
            if(guardAcquired)
               _channelCreateGuard.release();
        }
    }

    protected void startTimerThread() {
        // A daemon timer thread does not keep the JVM running after other threads end.
        _timer = new Timer("ChannelTimer", true);
    }

    protected void stopTimerThread() {
        // After cancel the timer accepts no new tasks, so scheduleTimedEvent throws
        // IllegalStateException if called after this.
        _timer.purge();
        _timer.cancel();
    }

    public abstract SocketAddress getAsyncConnectAddress();

    protected abstract SocketAddress getNextAsyncConnectAddress();

    @Override
    protected int getMaxAccessSeconds() {
        return _maxAccessSeconds;
    }

    protected void scheduleTimedEvent(TimerTask task,
                                      long delayMillis,
                                      boolean recur) {
        _logger.debug("scheduleTimedEvent() Scheduling {}recurring {} task with delay of {} ms.",
                recur ? "" : "non-",
                task.getClass().getSimpleName(),
                delayMillis);

        if (recur) {
            // Repeating tasks use the delay as their period with fixed-delay timing, so a delay of
            // 500 ms runs the task at about 500 ms and then about 500 ms after each previous run.
            _timer.schedule(task,
                    delayMillis,
                    delayMillis);
        } else {
            _timer.schedule(task,
                    delayMillis);
        }
    }

    public ServerConnectionPool getServerConnectionPool (){
        return _serverConnectionPool;
    }
}
