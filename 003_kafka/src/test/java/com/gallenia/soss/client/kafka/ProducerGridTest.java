/*
 * Checks the producer grid in two ways. An event posted through ProducerGrid must be read back
 * from the produced topic with its value unchanged. Properties missing value.serializer must be
 * refused as soon as they are set on the builder. The read-back uses its own consumer group from
 * the earliest offset and polls until at least one record arrives.
 */
package com.gallenia.soss.client.kafka;

import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.kafka.streaming.ProducerGrid;
import com.gallenia.soss.client.kafka.streaming.ProducerGridBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The grid's worker subscribes a producing observer to the pipeline; posted events end on the topic.
 */
public class ProducerGridTest extends KafkaStandIn {

    @Test
    public void postedEventsEndOnTheTopic() throws Exception {
        ProducerGrid producer = new ProducerGridBuilder("producer-test").setKafkaTopic("produced")
                .setKafkaServerProperties(clientProperties()).setInvocationGridName("producer-grid").build();
        // Loading runs the grid action, so the producing side is in place before the post below.
        new InvocationGridBuilder("producer-grid").addStartupAction(producer.createGridAction()).load();
        producer.postEvent("k1".getBytes(), "v1".getBytes());

        Map<String, String> props = clientProperties();
        props.put("group.id", "producer-test");
        props.put("auto.offset.reset", "earliest");
        List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<ConsumerRecord<byte[], byte[]>>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<byte[], byte[]>(new HashMap<String, Object>(props))) {
            consumer.subscribe(Collections.singletonList("produced"));
            await("record on the topic", () -> {
                // Each check polls for up to 100 ms and keeps every record gathered so far; the
                // wait ends as soon as any record has arrived.
                consumer.poll(100).forEach(records::add);
                return !records.isEmpty();
            });
        }
        // Exactly one record is expected, since only one event was posted to this topic.
        assertEquals(1, records.size());
        // the key is the object id as the worker gets it from the wire: the id's bytes, zero padded
        assertEquals("k1", new String(records.get(0).key()).trim());
        assertArrayEquals("v1".getBytes(), records.get(0).value());
    }

    @Test
    public void propertiesWithoutASerializerAreRefused() throws Exception {
        Map<String, String> props = clientProperties();
        props.remove("value.serializer");
        try {
            // The refusal comes from setKafkaServerProperties itself, before build is reached.
            new ProducerGridBuilder("producer-test").setKafkaServerProperties(props);
            fail("missing value.serializer accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
