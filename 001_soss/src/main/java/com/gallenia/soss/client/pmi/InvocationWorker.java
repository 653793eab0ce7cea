/*
 * Entry point of an invocation grid worker. main parses the grid id, worker count and worker
 * index, then loads the grid under a shared lock. It then switches logging, runs the grid's
 * startup actions and sleeps in a heartbeat loop until interrupted. Worker 0 loads first and
 * releases the other workers on the same host through a synchronization barrier keyed by host and
 * lowest local partition. The static signal methods pass server events to listeners registered by
 * grid code, holding the same lock as loading, so a listener call never overlaps a load or reload.
 * InvokeOnceInvokable reports, per host, whether this worker's grid loaded.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.RekeySimulationEventArgs;
import com.gallenia.soss.client.da.RunSimulationEventArgs;
import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.util.HostToPartitionsMapping;
import com.gallenia.soss.client.util.NetUtils;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.yaml.YamlConfiguration;

public final class InvocationWorker {
  private static Logger logger = LogManager.getLogger(InvocationWorker.class);

  /**
   * Classpath resource read by setUpLogging; its configuration replaces the logging configuration
   * that was active while the grid loaded.
   */
  private static final String IG_LOG4J_CONFIGURATION = "soss-ig-log4j2.yml";

  /**
   * Set once the grid loads to the grid name, a dash and the worker index, e.g. a grid named
   * orders on worker 2 gives orders-2.
   */
  private final static String IG_NAME_PROPERTY = "soss.client.invocation.grid.name";

  /**
   * Passed to the barrier wait by every worker except index 0, bounding how long it waits for
   * worker 0 to finish loading.
   */
  private static final int WORKER_WAIT_LOAD_TIMEOUT = 10000;

  /**
   * Guards grid loading, reload, listener registration and every listener call, so these run one
   * at a time.
   */
  private static final Object _lock = new Object();

  /**
   * Disk cache root under java.io.tmpdir; all workers on a host compute the same path, and the
   * barrier makes workers above 0 load only after worker 0.
   */
  static String rootCacheDirectory;
  /**
   * These three are parsed from the first three arguments of main; in a process where main never
   * ran they keep their default 0.
   */
  private static int invocationGridId;
  private static int numberOfWorkers;
  private static int igWorkerIndex;

  /**
   * Copy-on-write lists: a signal loop iterates a snapshot, so a listener registered during
   * dispatch is first called on the next signal, and a listener added twice is called twice.
   */
  private static List<InvocationGridMetadataChangeListener> registeredMetadataChangeListeners = new CopyOnWriteArrayList<InvocationGridMetadataChangeListener>();
  private static List<RunSimulationListener> registeredRunSimulationListeners = new CopyOnWriteArrayList<RunSimulationListener>();
  private static List<RekeySimulationListener> registeredRekeySimulationListeners = new CopyOnWriteArrayList<RekeySimulationListener>();
  private static List<InvocationGridStartMessageRecordListener> registeredStartMessageRecordListeners = new CopyOnWriteArrayList<InvocationGridStartMessageRecordListener>();
  private static List<InvocationGridStopMessageRecordListener> registeredStopMessageRecordListeners = new CopyOnWriteArrayList<InvocationGridStopMessageRecordListener>();


  /**
   * Load failure kept so InvokeOnceInvokable can rethrow it to callers while the process stays up;
   * cleared by reload.
   */
  private InvokeException exception = null;
  private InvocationGrid grid = null;

  /**
   * Set only by main; it is null in any other process, where every signal, register and stop call
   * returns without acting.
   */
  private static InvocationWorker instance = null;
  /**
   * Built in loadInvocationGrid; null until the first load reaches that step.
   */
  private static WorkerSynchronizationBarrier synchronizationBarrier;
  /**
   * Counted down once, after the first load and the startup actions, also when the load failed
   * with an exception, so awaitStartupActions does not block in that case.
   */
  private static final CountDownLatch startupActionsRun = new CountDownLatch(1);

  private InvocationWorker() {
  }

  public static void main(final String[] argv) throws Throwable {
    long time = System.currentTimeMillis();
    try {
      // With fewer than three arguments, main returns before loading anything or counting down the
      // latch.
      if (argv.length < 3) {
        logger.error("Invalid spawn string");
        return;
      }
      // A non-numeric argument throws NumberFormatException, which the outer catch logs and
      // rethrows.
      invocationGridId = new Integer(argv[0]);
      numberOfWorkers = new Integer(argv[1]);
      igWorkerIndex = new Integer(argv[2]);

      rootCacheDirectory = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator + "sossJavaCache";
      logger.debug("Disk cache folder: " + rootCacheDirectory);

      instance = new InvocationWorker();
      logger.info("Successfully spawned IG worker " + igWorkerIndex + "/" + numberOfWorkers + " with IG ID = " + invocationGridId);
      // Holding the lock while loading keeps signals and registrations waiting until the load
      // ends.
      synchronized (_lock) {
        loadInvocationGrid();
        if (instance.grid != null) {
          logger.info("IG worker " + igWorkerIndex + "/" + numberOfWorkers + " with IG ID = " + invocationGridId + " loaded, ready to handle invocations.");
          System.setProperty(IG_NAME_PROPERTY, instance.grid.getGridName() + "-" + igWorkerIndex);
        } else if (instance.exception != null) {
          logger.info("IG failed to load, saving exception");
        } else {
          // Neither a grid nor an exception: the process exits with status 0.
          logger.info("IG failed to load, restarting");
          stopWorker();
        }
      }
      // Logging is switched only after loading, so messages from the load use the configuration
      // active at start.
      setUpLogging();
      // Must come before the countDown: threads in awaitStartupActions are released only after
      // these actions have finished.
      runStartupActions();
      startupActionsRun.countDown();
      // Heartbeat trace with 10 s sleeps: every is checked before it is incremented, so the first
      // log comes on the 60th sleep (600 s). The reset to 1 is then incremented to 2, so later
      // logs come every 59 sleeps (590 s).
      int every = 1;
      try {
        while (true) {
          Thread.sleep(10000);
          if (every % 60 == 0) {
            logger.debug(String.format("Heartbeat. IG id = %s (uptime %d)", invocationGridId, System.currentTimeMillis() - time));
            every = 1;
          }
          every++;
        }
      } catch (InterruptedException ie) {
        // Restores the interrupt flag, then falls through to the exit log at the end of main.
        Thread.currentThread().interrupt();
      }
    } catch (Throwable t) {
      logger.error(String.format("Unexpected error, exiting (uptime %d)", System.currentTimeMillis() - time), t);
      throw t;
    }
    logger.info(String.format("Invocation work %s (id: %d) exiting (uptime %d)",
            System.getProperty(IG_NAME_PROPERTY), invocationGridId, System.currentTimeMillis() - time));
  }

  /**
   * Executes all of the registered startup actions.
   */
  public static void runStartupActions() {
    // A failed load leaves grid null and skips all actions. The first action throwing
    // InvokeException ends the process through stopWorker, so later actions do not run.
    if (instance.grid != null) {
      for (GridAction action : instance.grid.getStartupActions()) {
        try {
          action.execute();

        } catch (InvokeException e) {
          logger.error("Exception while loading invocation grid", e);
          InvocationWorker.stopWorker();
        }
      }
    }
  }

  /**
   * Posted events wait for this: the startup actions register the pipeline observers they go to,
   * and the grid takes events as soon as it is loaded.
   */
  static void awaitStartupActions() throws InterruptedException {
    startupActionsRun.await();
  }

  public static WorkerSynchronizationBarrier getSynchronizationBarrier() {
    return synchronizationBarrier;
  }

  private static void loadInvocationGrid() {
    try {
      // Lowest local partition, or 0 when the host has none; e.g. local partitions {7, 3, 12} give
      // 3. Sorting makes every worker on the host pick the same one.
      int localPartition = 0;
      List<Integer> localPartitions = new ArrayList<Integer>();
      localPartitions.addAll(HostToPartitionsMapping.getCurrent().getLocalPartitions());
      Collections.sort(localPartitions);
      if (localPartitions.size() > 0) {
        localPartition = localPartitions.get(0);
      }
      //the id of the object we're going to use to synchronize all the workers
      int syncObjId[] = {localPartition, InvokableList.MGTI_OBJID_JAVA_DELEGATES, invocationGridId, NetUtils.iPAddressToUInt(InetAddress.getLocalHost())};
      StateServerKey syncKey = new StateServerKey(0x30000005, syncObjId, null);
      syncKey.setUseKeyHashing(false);
      // Workers on this host with the same grid id build equal keys, so they all share this one
      // barrier.
      synchronizationBarrier = new WorkerSynchronizationBarrier(syncKey);

      if (igWorkerIndex > 0 && numberOfWorkers > 0) {
        //wait for signal from worker 0 that dependencies are cached
        synchronizationBarrier.waitForComplete("IG dependency caching", WORKER_WAIT_LOAD_TIMEOUT, 10);
      }
      // Workers above 0 get here only after waitForComplete returns, so worker 0 has already
      // loaded into the shared cache directory.
      instance.grid = InvocationGridLocalCache.loadInvocationGrid(invocationGridId, rootCacheDirectory, igWorkerIndex);

      // Apply coherence settings
      for (Map.Entry<Integer, Integer> entry : instance.grid.getCoherencyIntervalPerAppId().entrySet()) {
        DataAccessor.setCoherencyInterval(entry.getKey(), entry.getValue());
      }

      if (igWorkerIndex == 0 && numberOfWorkers > 0) {
        //entry 0 will signal all other workers
        synchronizationBarrier.signalComplete("IG dependency caching");
      }
    } catch (InvokeException e) {
      logger.error("Exception while loading invocation grid", e);
      instance.exception = e;
    } catch (Exception e) {
      logger.error("Exception while loading invocation grid", e);
      instance.exception = new InvokeException(e);
    }
  }

  /**
   * Stops this worker process.
   */
  public static void stopWorker() {
    // Outside a worker process (instance null) it returns without exiting.
    if (instance == null) {
      return;
    }
    logger.info("Stop signal received, exiting.");
    System.exit(0);
  }

  public static void reload() {
    if (instance == null) {
      return;
    }
    // These are cleared before the lock is taken. Until the reload finishes, isIgReady is false
    // and InvokeOnceInvokable reports this host as false.
    instance.exception = null;
    instance.grid = null;
    synchronized (_lock) {
      logger.info("Received reload request from the server, attempting reload.");
      // Only the grid is reloaded; logging setup, startup actions and the latch are not repeated.
      loadInvocationGrid();
    }
  }

  /**
   * Signals metadata change events to the registered listeners.
   */
  public static void signalMetadataChange(StateServerKey key, StateServerEventCode code) {
    if (instance == null) {
      if (logger != null) {
        logger.warn("IG instance signaled (md change) but worker is unavailable.");
      }
      return;
    }
    // Each listener is called under its own acquisition of the lock, so a load or registration can
    // run between two listeners.
    for (InvocationGridMetadataChangeListener listener : registeredMetadataChangeListeners) {
      synchronized (_lock) {
        logger.info("Calling IG metadata listener.");
        listener.metadataChanged(key, code);
      }
    }
  }

  public static void signalStartMessageRecording(StateServerKey key, StateServerEventCode code) {
    if (instance == null) {
      if (logger != null) {
        logger.warn("IG instance signaled (md change) but worker is unavailable.");
      }
      return;
    }
    for (InvocationGridStartMessageRecordListener listener : registeredStartMessageRecordListeners) {
      synchronized (_lock) {
        logger.info("Calling start message recording.");
        // A fresh args object is built for each listener; signalRunSimulation instead passes one
        // args object to all of its listeners.
        listener.startMessageRecording(new StartMessageRecordingArgs(key, code));
      }
    }
  }

  public static void signalStopMessageRecording(StateServerKey key, StateServerEventCode code) {
    if (instance == null) {
      if (logger != null) {
        logger.warn("IG instance signaled (md change) but worker is unavailable.");
      }
      return;
    }
    for (InvocationGridStopMessageRecordListener listener : registeredStopMessageRecordListeners) {
      synchronized (_lock) {
        logger.info("Calling stop message recording.");
        listener.stopMessageRecording(new StopMessageRecordingArgs(key, code));
      }
    }
  }

  /**
   * Signals a run simulation event to the registered listeners.
   */
  public static void signalRunSimulation(long next, long size, long flags) {
    if (instance == null) {
      if (logger != null) {
        logger.warn("IG instance signaled (run sim) but worker is unavailable.");
      }
      return;
    }
    // One args object is built here and passed to every listener in turn.
    RunSimulationEventArgs args = new RunSimulationEventArgs(next, size, flags);

    for (RunSimulationListener listener : registeredRunSimulationListeners) {
      synchronized (_lock) {
        logger.info("Calling run simulation.");
        listener.runSimulation(args);
      }
    }
  }

  /**
   * Signals rekeying a simulation
   */

  public static void signalRekeySimulation() {
    if (instance == null) {
      if (logger != null) {
        logger.warn("IG instance signaled (rekey) but worker is unavailable.");
      }
      return;
    }
    RekeySimulationEventArgs args = new RekeySimulationEventArgs();

    for (RekeySimulationListener listener : registeredRekeySimulationListeners) {
      synchronized (_lock) {
        logger.info("Calling rekey.");
        listener.rekeySimulation(args);
      }
    }
  }

  public static void registerMetadataChangeListener(InvocationGridMetadataChangeListener listener) {
    // Registration is dropped with a warning outside a worker process. A null listener is logged
    // and dropped. Duplicates are not checked.
    if (instance == null) {
      if (logger != null) {
        logger.warn("Attempting to register IG metadata listener, but worker is unavailable.");
      }
      return;
    }

    if (listener == null) {
      logger.error("Attempting to register IG metadata listener, but no listener was provided.");
      return;
    }

    synchronized (_lock) {
      logger.info("IG metadata listener registered.");
      registeredMetadataChangeListeners.add(listener);
    }
  }

  public static void registerRunSimulationListener(RunSimulationListener listener) {
    // The same checks and locking as registerMetadataChangeListener apply here and in the three
    // register methods below.
    if (instance == null) {
      if (logger != null) {
        logger.warn("Attempting to register IG metadata listener, but worker is unavailable.");
      }
      return;
    }

    if (listener == null) {
      logger.error("Attempting to register IG metadata listener, but no listener was provided.");
      return;
    }

    synchronized (_lock) {
      logger.info("IG runSimulation listener registered.");
      registeredRunSimulationListeners.add(listener);
    }
  }

  public static void registerRekeySimulationListener(RekeySimulationListener listener) {
    if (instance == null) {
      if (logger != null) {
        logger.warn("Attempting to register IG metadata listener, but worker is unavailable.");
      }
      return;
    }

    if (listener == null) {
      logger.error("Attempting to register IG metadata listener, but no listener was provided.");
      return;
    }

    synchronized (_lock) {
      logger.info("IG rekeySimulation listener registered.");
      registeredRekeySimulationListeners.add(listener);
    }
  }

  public static void registerStartMessageRecordListener(InvocationGridStartMessageRecordListener listener) {
    if (instance == null) {
      if (logger != null) {
        logger.warn("Attempting to register IG start message recording listener, but worker is unavailable.");
      }
      return;
    }

    if (listener == null) {
      logger.error("Attempting to register IG start message recording listener, but no listener was provided.");
      return;
    }

    synchronized (_lock) {
      logger.info("IG startMessageRecording listener registered.");
      registeredStartMessageRecordListeners.add(listener);
    }
  }

  public static void registerStopMessageRecordListener(InvocationGridStopMessageRecordListener listener) {
    if (instance == null) {
      if (logger != null) {
        logger.warn("Attempting to register IG stop message recording listener, but worker is unavailable.");
      }
      return;
    }

    if (listener == null) {
      logger.error("Attempting to register IG stop message recording listener, but no listener was provided.");
      return;
    }

    synchronized (_lock) {
      logger.info("IG stopMessageRecording listener registered.");
      registeredStopMessageRecordListeners.add(listener);
    }
  }

  public static boolean isInvocationWorker() {
    return instance != null;
  }

  /**
   * Outside a worker, invocationGridId is still 0, so an id of 0 matches there.
   */
  public static boolean isInvocationWorkerId(int id) {
    return id == invocationGridId;
  }

  public static boolean isIgReady() {
    // True once a load has set the grid; false during a reload and after a failed load.
    return instance.grid != null;
  }

  public static int getInvocationGridId() {
    return invocationGridId;
  }

  public static int getNumberOfWorkers() {
    return numberOfWorkers;
  }

  public static int getIgWorkerIndex() {
    return igWorkerIndex;
  }

  /**
   * Result of Invokable used to collect information about which hosts are part of the IG
   */
  public static class InvokeOnceResult implements Serializable {
    /**
     * Maps a host name to whether that host's worker has its grid loaded.
     */
    HashMap<String, Boolean> result;
    int maxNumCores;

    public InvokeOnceResult(HashMap<String, Boolean> result, int maxNumCores) {
      this.result = result;
      this.maxNumCores = maxNumCores;
    }

    /**
     * Entries from another overwrite entries with the same host name, and the core count keeps the
     * larger value; e.g. {a=true}, 4 merged with {b=false}, 8 gives {a=true, b=false}, 8.
     */
    public void merge(InvokeOnceResult another) {
      result.putAll(another.result);
      maxNumCores = Math.max(maxNumCores, another.maxNumCores);
    }

    public HashMap<String, Boolean> getMap() {
      return result;
    }

    public int getMaxNumberOfCores() {
      return maxNumCores;
    }
  }

  /**
   * Invokable used to collect information about which hosts are part of the IG
   */
  public static class InvokeOnceInvokable implements Invokable<Integer, String, InvokeOnceResult> {

    @Override
    public InvokeOnceResult eval(Integer i, String params, EvalArgs ee) throws InvokeException {

      HashMap<String, Boolean> map = new HashMap<String, Boolean>();
      // Reports this host's processor count, so merging across hosts yields the largest one.
      InvokeOnceResult result = new InvokeOnceResult(map, Runtime.getRuntime().availableProcessors());
      String ip = NetUtils.getLocalHostName();
      // A failed load leaves the grid null, so its saved exception is checked here too.
      if (instance != null && (instance.grid != null || instance.exception != null)) {
        // The grid loaded or failed: a saved failure is rethrown to the caller, otherwise this
        // host is reported as true.
        if (instance.exception != null) {
          throw instance.exception;
        }
        result.getMap().put(ip, true);
        return result;
      } else if (instance == null) {
        // Not a worker process: the call fails instead of reporting a host.
        throw new InvokeException("Not a invocation grid worker");
      } else {
        // Worker running but grid neither loaded nor failed, e.g. mid-reload: the host is reported
        // as false.
        result.getMap().put(ip, false);
        return result;
      }

    }

    @Override
    public InvokeOnceResult merge(InvokeOnceResult r1, InvokeOnceResult r2) {
      // Merges into r1 and returns it, so r1 is modified in place.
      r1.merge(r2);
      return r1;
    }

  }

  /**
   * Returns if client caching has been enabled for this IG instance.
   *
   * @return true if client caching is enabled, false otherwise.
   */
  static boolean getUseClientCaching() {
    // Defaults to true when this is not a worker or the grid is not loaded;
    // getLockObjectsBeforeEval defaults to false and getAllowFastReads to true in the same cases.
    if (instance != null && instance.grid != null) {
      return instance.grid.getAllowClientCaching();
    }
    // default it to true
    return true;
  }

  /**
   * Returns if get should happen with the lock on.
   *
   * @return true if the lock should be taken on get.
   */
  static boolean getLockObjectsBeforeEval() {
    if (instance != null && instance.grid != null) {
      return instance.grid.getLockOnRead();
    } else {
      return false;
    }
  }

  /**
   * Returns whether fast reads are allowed
   *
   * @return true if fast read should happen without the lock
   */
  static boolean getAllowFastReads() {
    if (instance != null && instance.grid != null) {
      return instance.grid.getAllowFastReads();
    } else {
      return true;
    }
  }

  private static void setUpLogging() {
    try {
      // The resource is looked up through this class's loader. If it is absent, openStream below
      // throws and the catch leaves the current logging in place.
      URL igConfig = InvocationWorker.class.getClassLoader().getResource(IG_LOG4J_CONFIGURATION);
      logger.info(String.format("igConfig == null? %b ", igConfig == null));

      LoggerContext context = (LoggerContext) LogManager.getContext(false);
      YamlConfiguration config = new YamlConfiguration(context, new ConfigurationSource(igConfig.openStream()));
      // Replaces the configuration of the existing context, so loggers already created, including
      // this class's, follow the new settings.
      context.setConfiguration(config);
    } catch (Exception e) {
      logger.error("Cannot redirect logging output for the IG worker.", e);
    }
  }

}
