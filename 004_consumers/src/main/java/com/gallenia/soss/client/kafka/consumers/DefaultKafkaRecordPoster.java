/*
 * Posts each polled Kafka record as a "consume" event into the cache pipeline, keyed by the record
 * key bytes. It reports per partition which offsets were posted and where posting failed. Records
 * are handled in poll order, and posting stops at the first failure.
 */
package com.gallenia.soss.client.kafka.consumers;

import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.kafka.streaming.KafkaRecordPoster;
import com.gallenia.soss.reactive.Pipeline;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultKafkaRecordPoster extends KafkaRecordPoster {

    private final Logger _log = LogManager.getLogger(DefaultKafkaRecordPoster.class);

    @Override
    public PostResultMetadata processAndPostRecords(NamedCache cache, Pipeline pipeline, ConsumerRecords records) throws NamedCacheException {
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<>();
        Map<TopicPartition, OffsetAndMetadata> errors = new HashMap<>();
        boolean erroredOut = false;

        // After a failure, later records are only recorded: putIfAbsent keeps each partition's
        // first unposted offset, while the failing record's own entry is set by put.
        for(Object r : records) {
            ConsumerRecord record = (ConsumerRecord) r;
            if (erroredOut) {
                errors.putIfAbsent(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset()));
                continue; }

            // This call is outside the try, so a failure creating the key propagates out of this
            // method instead of being recorded.
            CachedObjectId key = cache.createKey((byte[]) record.key());
            try {
                pipeline.postEvent(key, "consume", (byte[]) record.value(), TimeSpan.INFINITE_TIMEOUT);
                // Overwritten per record, so each partition ends with the offset of its last
                // posted record.
                toCommit.put(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset()));
            } catch (Exception e) {
                _log.warn("Error occurred during post event.");
                _log.warn(e);
                errors.put(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset()));
                erroredOut = true;
            }
        }
        return new PostResultMetadata(toCommit, errors);
    }
}
