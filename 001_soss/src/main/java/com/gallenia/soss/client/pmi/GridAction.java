package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.InvokeException;

import java.io.Serializable;

/**
 * Represents an on-grid action.
 * Instances of GridAction are serializable so they can be sent to the ObjectServers.
 */
public abstract class GridAction implements Serializable {

    /**
     * Implement this method to process the GridAction on the ObjectServer tier.
     * @return The number of objects processed (i.e., acted upon).
     */
    public abstract int execute() throws InvokeException;

}
