/*
 * Lifecycle of a Kafka Connect worker tied to one cache name.
 */
package com.gallenia.soss.client.kafka.connectors;

import java.util.Map;

interface KafkaConnectDaemon {
    void start() ;
    void stop() ;
    void addConnector(String path, Map<String, String> params);
    boolean running();
}
