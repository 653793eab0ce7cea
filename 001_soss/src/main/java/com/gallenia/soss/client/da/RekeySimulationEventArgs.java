package com.gallenia.soss.client.da;

/**
 * Usage TBD
 */
public class RekeySimulationEventArgs {

}
