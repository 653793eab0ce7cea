/*
 * Turns each consumed Kafka record into a pipeline event: the record's key bytes become a cache
 * key, and its value bytes are posted under the event name "consume" with an infinite timeout.
 * Records are posted in the order ConsumerRecords iterates them, and an exception stops the batch
 * at that record.
 */
package com.gallenia.soss.client.kafka.consumers;

import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.kafka.streaming.KafkaRecordPoster;
import com.gallenia.soss.reactive.Pipeline;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;

public class DefaultKafkaRecordPoster extends KafkaRecordPoster {
    @Override
    public void processAndPostRecords(NamedCache cache, Pipeline pipeline, ConsumerRecords records) throws NamedCacheException {
        for (Object r : records) {
            ConsumerRecord record = (ConsumerRecord)r;
            // The casts require byte-array keys and values, so the consumer must use byte-array
            // deserializers; any other type raises ClassCastException.
            CachedObjectId key = cache.createKey((byte[]) record.key());
            pipeline.postEvent(key, "consume", (byte[]) record.value(), TimeSpan.INFINITE_TIMEOUT);
        }
    }
}
