/*
 * Callback that receives the arguments of a run simulation event.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.RunSimulationEventArgs;

public interface RunSimulationListener {
    void runSimulation(RunSimulationEventArgs e);
}
