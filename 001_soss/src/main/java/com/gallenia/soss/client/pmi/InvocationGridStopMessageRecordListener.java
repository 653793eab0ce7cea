/*
 * Abstract callback that takes stop-message-recording arguments from the invocation worker.
 */
package com.gallenia.soss.client.pmi;

public abstract class InvocationGridStopMessageRecordListener {

    public abstract void stopMessageRecording(StopMessageRecordingArgs args);
}
