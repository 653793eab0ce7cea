package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.StateServerException;

/**
 * Event handling is switched on and off per appId, so each id needs its own start and stop call.
 */
public interface AppEventRegistrar {
    /**
     * Initiates processing of async events from SOSS for the specified app domain.
     *
     * @param appId The <code>appId</code> for which async events are enabled.
     * @throws StateServerException A SOSS error occurred
     */
    public void startAppEventHandling(int appId) throws StateServerException;


    /**
     * Stops receiving async events from the specified app domain.
     *
     * @param appId The <code>appId</code> to stop receiving events
     * @throws StateServerException A SOSS error occurred
     */
    public void stopAppEventHandling(int appId) throws StateServerException;
}
