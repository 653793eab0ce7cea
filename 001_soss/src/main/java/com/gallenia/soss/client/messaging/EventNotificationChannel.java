/*
 * Keeps one process-wide event channel to a gateway's async endpoint and registers a primary
 * AsyncEventHandler for a dispatcher there. When the local host is present or the client is an
 * invocation grid worker, it also adds three auxiliary sessions that share the primary's epoch and
 * cookie. Connection settings come from ClientConnectionChannel, and the last non-null async
 * address is cached and used as the connect address. The set of app ids to receive events is
 * handed to every new handler and also serves as the lock for the active handler. When the primary
 * session closes, its listener clears the handler and submits a restart through execute. The
 * restart moves to the next gateway on refusal or licensing failure, retries the current host
 * otherwise, and reschedules itself after 20 seconds when no host is available.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.NotLicensedException;
import com.gallenia.soss.client.da.ServiceUnavailableException;
import com.gallenia.soss.client.da.StateServerChannelException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.io.IoFuture;
import com.gallenia.soss.client.messaging.io.IoFutureListener;
import com.gallenia.soss.client.messaging.io.IoSession;
import com.gallenia.soss.client.pmi.InvocationWorker;
import com.gallenia.soss.client.util.NetUtils;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public final class EventNotificationChannel
    extends StateServerChannel
{
  /**
   * _lockObject guards every read and write of the singleton field. The semaphore admits one
   * creator at a time, so a slow or throwing constructor runs outside the monitor while other
   * creators wait in acquire.
   */
  private static final Object _lockObject = new Object();
  private static final Semaphore _channelCreateGuard = new Semaphore(1);
  private static EventNotificationChannel _eventChannel = null;
  private final ClientConnectionChannel _clientChannel;
  /**
   * Cached so getConnectAddress still has a host to return when the client channel currently
   * reports none.
   */
  private SocketAddress _lastNonNullAsyncHostAddress;
  private AsyncEventHandler _asyncEventHandler = null;
  /**
   * Once set, a closed session stops InvocationWorker, and auxiliary handlers are registered even
   * when the local host is absent.
   */
  private boolean _isInvocationGridWorker = false;
  /**
   * A concurrent queue, so the loop in closeAuxiliaryEventHandlers keeps iterating while
   * AuxiliarySessionClosedListener removes entries.
   */
  private Collection<AsyncEventHandler> _auxiliaryEventHandlers = new ConcurrentLinkedQueue<AsyncEventHandler>();
  /**
   * Ids to subscribe, or just the grid id for a worker. The same set is passed to each new
   * AsyncEventHandler and is the monitor for _asyncEventHandler. The 10 is only the initial
   * capacity.
   */
  private final Set<Integer> _appIdsRegisteredForEvents = new HashSet<Integer>(10);

  /**
   * Throws CANT_CONNECT when no async gateway is known, so a constructed channel always starts
   * with a non-null cached host.
   */
  private EventNotificationChannel() throws StateServerException
  {    
    _logger.debug("Initializing channel.");
    _clientChannel = ClientConnectionChannel.getInstance();
    _useSSL = _clientChannel.getUseSSL();
    _loadBalancerAddress=_clientChannel.getLoadBalancerAddress();
    final SocketAddress addr = _clientChannel.getAsyncConnectAddress();
    if(addr == null)
      throw new ServiceUnavailableException(StatusCodes.CANT_CONNECT, "Unable to start event notifications: no gateways are available");
    _lastNonNullAsyncHostAddress = addr;
  }

  /**
   * Double-checked creation. The first locked check returns an existing channel. Otherwise the
   * semaphore admits one creator, which checks again because another thread may have finished
   * while it waited. If the constructor throws, the field stays null and the next call tries
   * again. An interrupt while waiting becomes StateServerChannelException.
   */
  public static EventNotificationChannel getInstance() throws StateServerException
  {
    synchronized (_lockObject)
    {
      if (_eventChannel != null)
      {
        return _eventChannel;
      }
    }
    EventNotificationChannel chan = null;

    boolean guardAcquired = false;
    try
    {
      _channelCreateGuard.acquire();
      guardAcquired = true;

      synchronized (_lockObject)
      {
        //memory barrier - second check
        if (_eventChannel != null)
        {
          return _eventChannel;
        }
      }

      chan = new EventNotificationChannel();

      synchronized (_lockObject)
      {
        _eventChannel = chan;
        return _eventChannel;
      }
    }
    catch (InterruptedException e)
    {
      throw new StateServerChannelException("Unable to create async event channel", e);
    }
    finally
    {
      // Only a successful acquire is released; releasing after an interrupted acquire would add a
      // second permit and let two creators in at once.
      if (guardAcquired)
      {
        _channelCreateGuard.release();
      }
    }

  }

  /**
   * Refreshes the cache from the client channel. The result may be null, but the cache then keeps
   * its previous non-null host.
   */
  protected synchronized SocketAddress getAsyncConnectAddress()
  {
    final SocketAddress addr = _clientChannel.getAsyncConnectAddress();
    if(addr != null)
      _lastNonNullAsyncHostAddress = addr;
    return addr;
  }
  
  /**
   * Advances to another gateway; restartEventNotifications calls this after a refused or
   * unlicensed registration.
   */
  protected synchronized SocketAddress getNextAsyncConnectAddress()
  {
    final SocketAddress addr = _clientChannel.getNextAsyncConnectAddress();
    if(addr != null)
      _lastNonNullAsyncHostAddress = addr;
    return addr;
  }

  /**
   * Partition and preferred host are ignored; event sessions connect to the cached async host.
   */
  @Override
  protected synchronized SocketAddress getConnectAddress(int preferredPartitionNumber, SocketAddress preferredHost)
      throws StateServerChannelException
  {
    return _lastNonNullAsyncHostAddress;
  }

  /**
   * Reports the failure to the client channel and returns null, so no alternate address is
   * offered.
   */
  @Override
  public SocketAddress connectFailed(SocketAddress failedAddress)
  {
    _clientChannel.connectFailed(failedAddress);
    return null;
  }

  @Override
  protected String getIoServiceName()
  {
    return "EventNotification";
  }

  @Override
  String getThreadNamePrefix()
  {
    return getIoServiceName()+"-";
  }

  @Override
  protected int getMaxConnectRetries()
  {
    return _clientChannel.getMaxConnectRetries();
  }

  @Override
  protected int getMaxRequestRetries()
  {
    return _clientChannel.getMaxRequestRetries();
  }

  @Override
  protected int getConnectRetryWaitMillis()
  {
    return _clientChannel.getConnectRetryWaitMillis();
  }

  @Override
  protected int getMaxAccessSeconds()
  {
    return 0;
  }

  /**
   * Resolves the current async host and registers the dispatcher there. The returned registrar
   * acts on whichever handler is active when it is called.
   */
  public AppEventRegistrar startEventNotifications(EventDispatcher dispatcher) throws ServiceUnavailableException
  {
    final SocketAddress hostAddress = getAsyncConnectAddress();
    if (hostAddress == null)
    {
      throw new ServiceUnavailableException(StatusCodes.CANT_CONNECT, "Unable to start event notifications: no gateways are available");
    }

    registerForEvents(hostAddress, dispatcher);

    return new AppEventRegistrarImpl();
  }

  /**
   * Refused once a primary handler exists. The tracked ids are replaced by the grid id alone and
   * the worker flag is set before registering, so the set handed to the new handler holds only
   * that id.
   */
  public AppEventRegistrar registerForInvocationGridEvents(EventDispatcher dispatcher,
                                                           int invocationGridId) throws StateServerException
  {
    if (_asyncEventHandler != null)
    {
      throw new StateServerException(StatusCodes.OP_FAILED,"Cannot register worker for expiration events");
    }
    _appIdsRegisteredForEvents.clear();
    _appIdsRegisteredForEvents.add(invocationGridId);
    _isInvocationGridWorker = true;
    return startEventNotifications(dispatcher);
  }

  private void restartEventNotifications(Exception retryCause, EventDispatcher dispatcher)
  {
    // A worker whose session closed stops its InvocationWorker, but the reconnect loop below still
    // runs.
    if (isInvocationGridWorker())
    {
      _logger.error("Event session closed, exiting invocation grid worker", retryCause);
      InvocationWorker.stopWorker();
    }

    SocketAddress hostAddress;
    /* A refused or unlicensed registration moves on to the next gateway;
     * otherwise the current event host is tried again.
     */
    while (true)
    {
      // retryCause never changes inside the loop. After a refusal, each failed pass therefore
      // advances to yet another gateway, while other causes, including null, ask again for the
      // current one.
      if (retryCause instanceof EventRegistrationRefusedException || retryCause instanceof NotLicensedException)
      {
        hostAddress = getNextAsyncConnectAddress();
      }
      else
      {
        hostAddress = getAsyncConnectAddress();
      }

      if (hostAddress != null)
      {
        //try to reconnect to the same host, or if this fails, a different host
        try
        {
          registerForEvents(hostAddress, dispatcher);
        }
        catch (ServiceUnavailableException e)
        {
          continue;
        }
      }
      else
      {
        break;
      }
      // Reached when registerForEvents returns without ServiceUnavailableException, including when
      // it only logged a SessionClosingException.
      return;
    }

    _logger.debug("restartEventNotifications() Could not register for events on any host; all are either inactive,unlicensed, or taken. Retrying after {} seconds.",
            20);
    // The timer task passes a null cause, so its first pass asks for the current host rather than
    // advancing.
    _clientChannel.scheduleTimedEvent(new AsyncEventRegistrationRestarter(dispatcher),
                                      20000L, false);
  }

  /**
   * Opens the primary session with id 0 and makes it the active handler before calling
   * registerHandler. If the session closes during registration, SessionClosedListener then finds
   * its handler active instead of failing its assertion.
   */
  private void registerForEvents(SocketAddress hostAddress, EventDispatcher dispatcher) throws
      ServiceUnavailableException
  {
    AsyncEventHandler newAsyncEventHandler;

    if (hostAddress == null) throw new NullPointerException("hostAddress must not be null.");
    if (dispatcher == null) throw new NullPointerException("dispatcher must not be null.");

    try
    {
      newAsyncEventHandler = establishAsyncEventSession(hostAddress, dispatcher, 0);

      setAsyncEventHandler(newAsyncEventHandler);
      newAsyncEventHandler.registerHandler();

      // Auxiliary sessions are opened only when the local host is present or this is a grid
      // worker.
      if (!getLocalHostPresent() && !isInvocationGridWorker())
      {
        return;
      }
      try
      {
        registerAuxiliaryEventHandlers(newAsyncEventHandler);
      }
      catch (ServiceUnavailableException e)
      {
        // The primary handler stays active, and so do the auxiliary sessions opened so far.
        _logger.warn("registerForEvents({},{}) Could not open auxiliary event sessions.",
                NetUtils.formatHostAddress(hostAddress), dispatcher);
      }
    }
    catch (ServiceUnavailableException sue)
    {
      // Rethrown so the caller's loop can pick another address. A SessionClosingException is only
      // logged, because the close listener starts its own restart.
      throw sue;
    }
    catch (SessionClosingException e)
    {
      _logger.warn("registerForEvents({},{}) Failed because session closed. Restart expected.",
              NetUtils.formatHostAddress(hostAddress), dispatcher);
    }

  }

  /**
   * Each call records or removes the id under the set's lock first, so a handler created later
   * picks up the change. The server request goes out only while a primary handler is registered,
   * and outside the lock because it blocks until the reply.
   */
  private class AppEventRegistrarImpl implements AppEventRegistrar
  {
    @Override
    public void startAppEventHandling(int appId) throws StateServerException
    {
      AsyncEventHandler primaryHandler;
      synchronized (_appIdsRegisteredForEvents)
      {
        _appIdsRegisteredForEvents.add(appId);
        if (!isRegisteredWithStateServer())
        {
          return;
        }
        primaryHandler = getAsyncEventHandler();
      }
      //AsyncEventHandler runs a synchronous request
      EventNotificationChannel.this.startAppEventHandling(primaryHandler, appId);
    }

    @Override
    public void stopAppEventHandling(int appId) throws StateServerException
    {
      AsyncEventHandler handler;
      synchronized (_appIdsRegisteredForEvents)
      {
        _appIdsRegisteredForEvents.remove(appId);
        if (!isRegisteredWithStateServer())
        {
          return;
        }
        handler = getAsyncEventHandler();
      }
      EventNotificationChannel.this.stopAppEventHandling(handler, appId);
    }
  }

  /**
   * Opens sessions with ids 1 to 3 to the primary's host with the same dispatcher, and registers
   * each with the primary's epoch and cookie. A failure ends the loop, but handlers already added
   * stay in the queue. Each one uses AuxiliarySessionClosedListener, so its close only removes it
   * and never triggers a restart.
   */
  void registerAuxiliaryEventHandlers(AsyncEventHandler primaryHandler) throws ServiceUnavailableException,
                                                                               SessionClosingException
  {
    final int epoch = primaryHandler.getServerEpoch();
    final long cookie = primaryHandler.getServerCookie();
    final SocketAddress address = primaryHandler.getHostAddress();
    final EventDispatcher dispatcher = primaryHandler.getEventDispatcher();

    //We start with 1 here because we have already created the first Async Event Handler.
    for (int i = 1; i < 4; i++)
    {
      AsyncEventHandler auxHandler = establishAsyncEventSession(address, dispatcher, true, i);
      auxHandler.registerHandler(epoch, cookie);
      _auxiliaryEventHandlers.add(auxHandler);
      _logger.info("Starting AUX EH: "+epoch+" "+cookie+" "+address);
    }
  }

  /**
   * Closes each auxiliary handler but does not remove it; AuxiliarySessionClosedListener removes a
   * handler when its session closes.
   */
  void closeAuxiliaryEventHandlers() throws ServiceUnavailableException,
                                            SessionClosingException
  {
    for (AsyncEventHandler handler : _auxiliaryEventHandlers)
    {
      handler.close();
      _logger.info("Stopping AUX EH.");
    }
  }

  /**
   * Blocks on the handler's future. A SessionClosingException is dropped, an interrupt becomes
   * StateServerChannelException, and an execution failure is unwrapped. For a worker, appId holds
   * the grid id, so the log wording differs.
   */
  void startAppEventHandling(AsyncEventHandler handler, int appId) throws StateServerException
  {

    try
    {
      handler.startAppEventHandling(appId).get();
      if (!_isInvocationGridWorker)
      {
        _logger.info("startAppEventHandling({}) Event handling started for appId {} on host {}.",
                     new Object[]{handler, appId,
                                  NetUtils.formatHostAddress(
                                      handler.getHostAddress())});
      }
      else
      {
        _logger.info("startAppEventHandling({}) Event handling started for invocation grid id = {}.", handler, appId);
      }
    }
    catch (SessionClosingException e)
    {
      // NOP, due to our tracking of what we're subscribed to, another session restart will re-set us up
    }
    catch (InterruptedException e)
    {
      final String errorMsg = "startAppEventHandling request interrupted";
      _logger.warn(errorMsg, e);
      throw new StateServerChannelException(errorMsg, e);
    }
    catch (ExecutionException e)
    {
      throw unwrapException("startAppEventHandling failed", e);
    }

  }

  /**
   * Mirrors startAppEventHandling with the same exception mapping, waiting on the unsubscribe
   * future.
   */
  void stopAppEventHandling(AsyncEventHandler handler, int appId) throws StateServerException
  {
    try
    {
      handler.stopAppEventHandling(appId).get();
      _logger.info("stopAppEventHandling({}) Event handling stopped for appId {} on host {}.",
                   new Object[]{handler, appId,
                                NetUtils.formatHostAddress(
                                    handler.getHostAddress())});
    }
    catch (SessionClosingException e)
    {
      // NOP, due to our tracking of what we're subscribed to, another session restart will re-set us up
    }
    catch (InterruptedException e)
    {
      final String errorMsg = "stopAppEventHandling request interrupted";
      _logger.warn(errorMsg, e);
      throw new StateServerChannelException(errorMsg, e);
    }
    catch (ExecutionException e)
    {
      throw unwrapException("stopAppEventHandling failed", e);
    }

  }


  /**
   * Primary session: its SessionClosedListener clears the active handler and schedules a full
   * restart when the session closes.
   */
  private AsyncEventHandler establishAsyncEventSession(SocketAddress serverAddress,
                                                       EventDispatcher eventDispatcher,
                                                       int id) throws ServiceUnavailableException
  {
    final AsyncEventHandler asyncHandler = new AsyncEventHandler(eventDispatcher,
        _appIdsRegisteredForEvents, this, id);
    openSession(serverAddress, asyncHandler, new EventNotificationChannel.SessionClosedListener());

    return asyncHandler;
  }

  /**
   * Auxiliary session: the extra flag marks the handler as auxiliary, and its listener only drops
   * it from the queue.
   */
  private AsyncEventHandler establishAsyncEventSession(SocketAddress serverAddress,
                                                       EventDispatcher eventDispatcher,
                                                       boolean isAuxHandler,
                                                       int id) throws ServiceUnavailableException
  {
    final AsyncEventHandler asyncHandler = new AsyncEventHandler(eventDispatcher,
        _appIdsRegisteredForEvents, this, isAuxHandler, id);
    openSession(serverAddress, asyncHandler, new AuxiliarySessionClosedListener());

    return asyncHandler;
  }

  /**
   * Delayed retry fired by the client channel's timer after every host failed; it restarts with no
   * cause.
   */
  private class AsyncEventRegistrationRestarter extends TimerTask
  {
    EventDispatcher dispatcher;

    public AsyncEventRegistrationRestarter(EventDispatcher dispatcher)
    {
      this.dispatcher = dispatcher;
    }

    @Override
    public void run()
    {
      restartEventNotifications(null, dispatcher);
    }
  }

  /**
   * Runs when the primary session closes. It clears the active handler at once, so registrar calls
   * see no registration, and then hands the restart to execute so the close callback returns
   * quickly. The restart uses the old handler's retry cause and dispatcher.
   */
  private class SessionClosedListener implements IoFutureListener
  {
    @Override
    public void operationComplete(final Future<IoSession> future)
    {
      final IoSession oldAsyncEventSession = ((IoFuture) future).getSession();
      final AsyncEventHandler oldAsyncEventHandler = (AsyncEventHandler) oldAsyncEventSession.getHandler();
      // the closed session must belong to the active handler
      if (oldAsyncEventHandler != getAsyncEventHandler())
      {
        _logger.error("At session close, oldAsyncEventHandler != active AsyncEventHandler");
        throw new AssertionError("Unexpected AsyncEventHandler restart");
      }

      // Must be cleared before registerForEvents installs a replacement, otherwise
      // setAsyncEventHandler throws on the overwrite.
      setAsyncEventHandler(null);

      //submit a task to the channel thread to restart the listener
      execute(new Runnable()
      {
        public void run()
        {
          final Exception cause = oldAsyncEventHandler.getRetryCause();
          final EventDispatcher dispatcher = oldAsyncEventHandler.getEventDispatcher();
          _logger.info("Event session closed." + cause);

          // A refusal skips only the reconnect message; restartEventNotifications still runs and
          // moves to the next gateway.
          if (!(cause instanceof EventRegistrationRefusedException))
          {
            _logger.info("Event session closed. Attempting to open a new event session.");
          }

          oldAsyncEventHandler.terminateRequest();
          restartEventNotifications(cause, dispatcher);
        }
      });
    }
  }

  /**
   * Removes the closed handler from the queue; ret is false when it was already gone. future.get()
   * surfaces a close failure only so it can be logged.
   */
  private class AuxiliarySessionClosedListener implements IoFutureListener
  {

    @Override
    public void operationComplete(Future<IoSession> future)
    {
      try
      {
        final IoSession oldAsyncEventSession = ((IoFuture) future).getSession();
        final AsyncEventHandler oldAsyncEventHandler = (AsyncEventHandler) oldAsyncEventSession.getHandler();
        boolean ret = _auxiliaryEventHandlers.remove(oldAsyncEventHandler);
        _logger.info(String.format("Auxiliary event listener closed (%b).", ret));
        future.get();
      }
      catch (InterruptedException e)
      {
        _logger.info("Auxiliary event listener closed.", e);
      }
      catch (ExecutionException e)
      {
        _logger.info("Auxiliary event listener closed.", e);
      }
    }

  }

  /**
   * Reads under the set's monitor, pairing with the write in setAsyncEventHandler.
   */
  private AsyncEventHandler getAsyncEventHandler()
  {
    synchronized (_appIdsRegisteredForEvents)
    {
      return _asyncEventHandler;
    }
  }

  /**
   * Returns the live queue, not a copy; the lock only covers reading the field.
   */
  private Collection<AsyncEventHandler> getAuxiliaryEventHandlers()
  {
    synchronized (_appIdsRegisteredForEvents)
    {
      return _auxiliaryEventHandlers;
    }
  }

  /**
   * Null is always accepted, which clears the handler. A non-null value is accepted when no
   * handler is active or it is the same instance. A different handler while one is active raises
   * AssertionError.
   */
  private void setAsyncEventHandler(AsyncEventHandler newAsyncHandler)
  {
    synchronized (_appIdsRegisteredForEvents)
    {
      if (newAsyncHandler != null && _asyncEventHandler != null && newAsyncHandler != _asyncEventHandler)
      {
        // an active handler must be cleared before another one is set
        throw new AssertionError("Overwriting active async event handler");
      }
      _asyncEventHandler = newAsyncHandler;
    }
  }

  @Override
  public boolean getLocalHostPresent()
  {
    return _clientChannel.getLocalHostPresent();
  }

  /**
   * False while no primary handler is active; otherwise the handler's own registration flag
   * decides.
   */
  private boolean isRegisteredWithStateServer()
  {
    synchronized (_appIdsRegisteredForEvents)
    {
      final AsyncEventHandler handler = getAsyncEventHandler();
      if (handler == null)
      {
        return false;
      }
      return handler.isRegisteredWithStateServer();
    }
  }

  boolean isInvocationGridWorker()
  {
    return _isInvocationGridWorker;
  }

}
