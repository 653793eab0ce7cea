/*
 * Action a grid call asks a connector daemon to perform.
 */
package com.gallenia.soss.client.kafka.connectors;

public enum DaemonOperation {
        Start,
        Stop
}
