package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.ObjectDisposition;
import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerKey;

/**
 * This interface is used by messaging layer classes that need to dispatch events to the client layer.
 */
public interface EventDispatcher {
    /**
     * Each event returns an ObjectDisposition from the client layer to the dispatching messaging
     * class.
     */
    ObjectDisposition objectRemoved(StateServerKey objectId, StateServerEventCode eventCode);

    ObjectDisposition signalSimulation(Object[] parameters);
}
