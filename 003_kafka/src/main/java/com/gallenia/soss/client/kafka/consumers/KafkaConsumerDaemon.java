/*
 * Lifecycle contract for a consumer daemon: start it, stop it, and report whether it is running.
 */
package com.gallenia.soss.client.kafka.consumers;

interface KafkaConsumerDaemon {
    public void start();
    public void stop();
    public boolean running();
}
