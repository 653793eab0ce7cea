/*
 * Process-wide singleton that records which app IDs want events and which expiration listeners
 * exist. It opens the server event connection only once both a registered ID and a listener are
 * present, or when registering as an invocation grid worker. The registeringAsEventDispatcher
 * flag, guarded by the instance lock, keeps these two connection paths from running at once. The
 * ID set has its own monitor and the listener set is copy-on-write. Incoming events reach the
 * inner dispatcher, which hands invocation-worker codes to InvocationWorker and every other code
 * to all listeners, returning their chosen disposition to the server.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.ObjectDisposition;
import com.gallenia.soss.client.messaging.AppEventRegistrar;
import com.gallenia.soss.client.messaging.EventDispatcher;
import com.gallenia.soss.client.messaging.EventNotificationChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.pmi.InvocationWorker;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages events for the client API.
 */
public class EventingManager {
  /**
   * Created eagerly when the class loads; the private constructor leaves this as the only
   * instance.
   */
  private static EventingManager instance = new EventingManager();

  static EventingManager getEventingManager() {
    return instance;
  }

  protected final Logger _logger = LogManager.getLogger(this.getClass());

  /**
   * Indicates that this process is an invocation grid worker.
   */
  private boolean _isInvocationGridWorker = false;

  /**
   * True while one thread is creating the registrar, so competing connection attempts back off or
   * fail.
   */
  private boolean registeringAsEventDispatcher = false;
  /**
   * Null until a connection exists. Once set, register and unregister pass app-ID changes straight
   * to the server.
   */
  private AppEventRegistrar eventRegistrar = null;

  /**
   * A plain HashSet, so every access synchronizes on the set itself.
   */
  private Set<Integer> registeredAppIds = new HashSet<Integer>(13);
  /**
   * Copy-on-write lets the dispatch loop iterate a snapshot while listeners are added or removed
   * concurrently.
   */
  private Set<ObjectExpirationListener> objectExpirationListeners = new CopyOnWriteArraySet<ObjectExpirationListener>();
  private EventDispatcher _eventDispatcher = new EventDispatcherImpl();

  private EventingManager() {
  }

  void register(int appId) throws StateServerException {
    boolean tellStateServer = false;
    synchronized (registeredAppIds) {
      // add returns false for a duplicate, so registering the same ID twice contacts the server
      // once.
      tellStateServer = registeredAppIds.add(appId);
    }
    if (tellStateServer) {
      // Without a connection the ID is only recorded. For example, register(7) with no listeners
      // stores 7, and a later addListener connects and then registers 7 from the snapshot.
      if (eventRegistrar == null) {
        if (objectExpirationListeners.size() > 0) {
          // We were deferring explicit event notification since there were
          // no listeners.
          startEventNotifications();
        }
      } else {
        eventRegistrar.startAppEventHandling(appId);
      }
    }
  }

  void unregister(int appId) throws StateServerException {
    boolean tellStateServer = false;
    synchronized (registeredAppIds) {
      // Removing an unknown ID returns false, and no server call is made.
      tellStateServer = registeredAppIds.remove(appId);
    }
    if (tellStateServer && eventRegistrar != null) {
      eventRegistrar.stopAppEventHandling(appId);
    }
  }

  void unregisterAll() throws StateServerException {
    if (_isInvocationGridWorker) {
    }
    Integer[] appIdsToUnregister;
    // The snapshot and clear happen under the lock, and the server calls run outside it, so slow
    // calls do not block register.
    synchronized (registeredAppIds) {
      appIdsToUnregister = new Integer[registeredAppIds.size()];
      registeredAppIds.toArray(appIdsToUnregister);
      registeredAppIds.clear();
    }
    if (eventRegistrar != null) {
      for (int appId : appIdsToUnregister) {
        eventRegistrar.stopAppEventHandling(appId);
      }
    }
  }

  void addListener(ObjectExpirationListener listener) throws StateServerException {
    // Adding the same listener again returns false and triggers nothing.
    if (objectExpirationListeners.add(listener)) // Only if newly added.
    {
      if (eventRegistrar == null) {
        boolean hasAppIds;
        synchronized (registeredAppIds) {
          hasAppIds = registeredAppIds.size() > 0;
        }
        if (hasAppIds) {
          // We were deferring explicit event notification since there were
          // no listeners.
          startEventNotifications();
        }
      }
    }
  }

  /**
   * Fails if a connection exists or is being made. Both flags are set before the lock is released,
   * so startEventNotifications returns early in the meantime. The busy flag is cleared in finally
   * even if the channel throws, but _isInvocationGridWorker stays true.
   */
  void registerInvocationGrid(int invocationGridId) throws StateServerException {
    synchronized (this) {
      if (eventRegistrar != null || registeringAsEventDispatcher) {
        throw new StateServerException(StatusCodes.OP_FAILED,
            "Cannot exclusively register for invocation grid events");
      }

      // Nobody else can become the invocation grid worker and nobody can start
      // event notifications.
      registeringAsEventDispatcher = true;
      _isInvocationGridWorker = true;
    }

    EventNotificationChannel channel = EventNotificationChannel.getInstance();

    try {
      eventRegistrar = channel.registerForInvocationGridEvents(_eventDispatcher,
          invocationGridId);
    } finally {
      synchronized (this) {
        registeringAsEventDispatcher = false;
      }
    }
  }

  private void startEventNotifications() throws StateServerException {
    synchronized (this) {
      // Unlike registerInvocationGrid, a concurrent or existing connection here is not an error;
      // the call simply returns.
      if (eventRegistrar != null || registeringAsEventDispatcher) {
        return;
      }
      registeringAsEventDispatcher = true;
    }
    if (eventRegistrar == null) {
      // This local shadows the field. The finally block publishes whatever was obtained, which is
      // null if the channel threw, so a later call can try again.
      AppEventRegistrar eventRegistrar = null;
      try {
        EventNotificationChannel channel = EventNotificationChannel.getInstance();
        eventRegistrar = channel.startEventNotifications(_eventDispatcher);
      } finally {
        synchronized (this) {
          registeringAsEventDispatcher = false;
          this.eventRegistrar = eventRegistrar;
        }
      }
    }
    Integer[] appIdsToRegister;
    // Copies every ID recorded so far, including those registered before the connection existed.
    // If connecting threw, the exception has already left the method.
    synchronized (registeredAppIds) {
      appIdsToRegister = new Integer[registeredAppIds.size()];
      registeredAppIds.toArray(appIdsToRegister);
    }
    for (int appId : appIdsToRegister) {
      eventRegistrar.startAppEventHandling(appId);
    }
  }

  void removeListener(ObjectExpirationListener listener) {
    // Nothing needs to be done on the server side.
    objectExpirationListeners.remove(listener);
  }

  /**
   * The state server calls back to this class to propagate events.
   */
  private class EventDispatcherImpl implements EventDispatcher {
    /**
     * The five invocation-worker codes go to InvocationWorker and always answer Save. In a process
     * that is not a worker they are only logged.
     */
    public ObjectDisposition objectRemoved(StateServerKey key, StateServerEventCode eventCode) {
      if (eventCode == StateServerEventCode.InvocationWorkerSignal
          || eventCode == StateServerEventCode.InvocationWorkerStop
          || eventCode == StateServerEventCode.InvocationWorkerSignalMeta
          || eventCode == StateServerEventCode.InvocationWorkerSignalStartMessageRecording
          || eventCode == StateServerEventCode.InvocationWorkerSignalStopMessageRecording) {
        if (!InvocationWorker.isInvocationWorker()) {
          _logger.error("Invocation grid event dispatched to non-worker client: "
              + eventCode.name());
        } else if (eventCode == StateServerEventCode.InvocationWorkerSignal) {
          InvocationWorker.reload();
        } else if (eventCode == StateServerEventCode.InvocationWorkerStop) {
          InvocationWorker.stopWorker();
        } else if (eventCode == StateServerEventCode.InvocationWorkerSignalMeta) {
          InvocationWorker.signalMetadataChange(key, eventCode);
        } else if (eventCode == StateServerEventCode.InvocationWorkerSignalStartMessageRecording) {
          InvocationWorker.signalStartMessageRecording(key, eventCode);
        } else if (eventCode == StateServerEventCode.InvocationWorkerSignalStopMessageRecording) {
          InvocationWorker.signalStopMessageRecording(key, eventCode);
        }
        return ObjectDisposition.Save;
      } else {
        // Every listener gets the same event object. An exception from one is logged and the rest
        // still run, and the disposition returned is whatever eventArgs holds after the last
        // listener.
        ObjectExpiredEventArgs eventArgs = new ObjectExpiredEventArgs(key,
            eventCode);
        for (ObjectExpirationListener listener : objectExpirationListeners) {
          try {
            listener.objectExpired(eventArgs);
          } catch (Exception e) {
            _logger.error("Exception in the event handler", e);
          }
        }
        return eventArgs.getObjectDisposition();
      }
    }

    /**
     * Signals the invocation worker to run a simulation with the provided
     * data, or to rekey the simulation when no data is given.
     * @param data Null to rekey, otherwise the simulation arguments.
     * @return Always {@link ObjectDisposition#Save}.
     */
    @Override
    public ObjectDisposition signalSimulation(Object[] data) {
      // A non-null data array must hold at least three Long elements. Otherwise the index or cast
      // exception propagates to the caller.
      ObjectDisposition disposition = ObjectDisposition.Save;
      if (data == null) {
        InvocationWorker.signalRekeySimulation();
      } else {
        InvocationWorker.signalRunSimulation(
            (Long) data[0],
            (Long) data[1],
            (Long) data[2]);
      }
      return disposition;
    }
  }
}
