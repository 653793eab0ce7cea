/*
 * Callback that receives the arguments of a rekey simulation event.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.RekeySimulationEventArgs;

public interface RekeySimulationListener {
    void rekeySimulation(RekeySimulationEventArgs e);
}
