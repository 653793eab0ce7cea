/*
 * Abstract callback that takes start-message-recording arguments from the invocation worker.
 */
package com.gallenia.soss.client.pmi;

public abstract class InvocationGridStartMessageRecordListener {

    public abstract void startMessageRecording(StartMessageRecordingArgs args);
}
