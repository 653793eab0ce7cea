package com.gallenia.soss.client.kafka.streaming;

import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.reactive.Pipeline;

import java.io.Serializable;

import org.apache.kafka.clients.consumer.ConsumerRecords;

/**
 * Defines a poster that will deserialize and send the consumer record to SOSS.  Because Kafka supports serialization
 * using any serializer, this class should be extended to provide an accurate implementation using the
 * expected Kafka topic serialization.
 */
public abstract class KafkaRecordPoster implements Serializable {
    /**
     * Deserialize and send the consumer record to SOSS.
     * @param cache - the destination cache
     * @param pl - the pipeline to write to
     * @param crs - the pipeline Kafka records
     * @throws NamedCacheException
     */
    public abstract void processAndPostRecords(NamedCache cache, Pipeline pl, ConsumerRecords crs) throws NamedCacheException;
}
