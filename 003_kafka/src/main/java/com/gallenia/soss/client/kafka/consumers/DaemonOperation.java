/*
 * The two operations a consumer grid action can request: start or stop.
 */
package com.gallenia.soss.client.kafka.consumers;

public enum DaemonOperation {
    Start,
    Stop
}
