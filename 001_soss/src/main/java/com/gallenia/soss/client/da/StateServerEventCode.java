package com.gallenia.soss.client.da;

/**
 * Defines the states and transitions of the asynchronous problem handler.
 */
public enum StateServerEventCode {
    /**
     * The object times out.
     */
    ObjectTimeout,

    /**
     * 70% of the memory is used on the node, and an object is chosen from that node as a removal candidate.
     */
    LowMemory,

    /**
     * Currently unused.
     */
    Dependency,

    /**
     * Currently unused.
     */
    Invoke,

    /**
     * The constants have no explicit values, so ordinal() follows declaration order. Inserting or
     * reordering constants changes the ordinal of every later one.
     */
    Merge,

    /**
     * An invocation worker signal.
     */
    SingleInvoke,

    /**
     * A refresh-ahead is triggered on the object, and refresh-ahead is enabled for the application.
     */
    RefreshAhead,

    /**
     * A write-behind is triggered on the object, and the write-behind queue gets flushed.
     */
    WriteBehind,

    /**
     * An erase behind is triggered.
     */
    EraseBehind,

    /**
     * A worker stops.
     */
    InvocationWorkerStop,

    /**
     * A invocation worker signal not understood as one of the other enum values.
     */
    InvocationWorkerSignal,

    /**
     * A partition keystring gets requested.
     */
    InvocationWorkerSignalMeta,

    /**
     * Trigger simulation run for specific partition
     */
    InvocationWorkerSignalSimulationRun,

    /**
     * Trigger re-key simulation for specific partition. RekeySimulationEventArgs contains re-keying parameters
     */
    InvocationWorkerSignalSimulationRekey,

    /**
     * Run simulation run of a certain length (in minutes) to gather statistics about invocation behavior.
     * During this time, the invocation workers will record
     * the usual input messages that trigger standard invocation calls (Merge, Dependency, SingleInvoke, etc)
     */

    InvocationWorkerSignalStartMessageRecording,
    InvocationWorkerSignalStopMessageRecording,

    /**
     * Application-generated event code.
     */
    WrongClient;

}
