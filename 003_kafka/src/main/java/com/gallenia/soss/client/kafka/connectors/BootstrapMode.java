/*
 * Chooses whether the daemon builds a standalone or distributed worker.
 */
package com.gallenia.soss.client.kafka.connectors;

public enum BootstrapMode {
    Standalone,
    Distributed
}
