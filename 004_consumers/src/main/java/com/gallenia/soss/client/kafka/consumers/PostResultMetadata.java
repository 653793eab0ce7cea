/*
 * Carries the two per-partition offset maps a record poster returns: offsets to commit after
 * posting, and offsets where posting failed and the consumer rewinds.
 */
package com.gallenia.soss.client.kafka.consumers;

import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class PostResultMetadata {
    final Map<TopicPartition, OffsetAndMetadata> _toCommit;
    final Map<TopicPartition, OffsetAndMetadata> _errors;


    /**
     * Stores the given maps directly, without copying.
     */
    public PostResultMetadata(Map<TopicPartition, OffsetAndMetadata> toCommit, Map<TopicPartition, OffsetAndMetadata> errors) {
        _toCommit = toCommit;
        _errors = errors;
    }

    public Map<TopicPartition, OffsetAndMetadata> getToCommit() { return _toCommit; }
    public Map<TopicPartition, OffsetAndMetadata> getErrors() { return _errors; }
}
