/*
 * Tests the Kafka consumer grid in three ways. Records sent to a topic must reach a remote
 * pipeline observer and have their offsets committed. A poster that throws must not stop a later
 * execute from consuming the same record again. A properties file lacking serializers must be
 * rejected at build. Seen proves delivery by creating marker files in the shared test directory,
 * and Refusing counts refused batches in a static counter that the test reads.
 */
package com.gallenia.soss.client.kafka;

import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.kafka.consumers.ConsumerGridAction;
import com.gallenia.soss.client.kafka.consumers.DefaultKafkaRecordPoster;
import com.gallenia.soss.client.kafka.streaming.ConsumerGridBuilder;
import com.gallenia.soss.client.kafka.streaming.KafkaRecordPoster;
import com.gallenia.soss.reactive.Pipeline;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

import static org.junit.Assert.fail;

/**
 * The grid's worker runs the consumer daemon, which posts each record of the topic to the pipeline,
 * and a remote observer of that pipeline.
 */
public class ConsumerGridTest extends KafkaStandIn {

    /**
     * Runs in the worker: leaves a file named after each event's payload in dir.
     */
    public static class Seen implements Observer<Event>, Serializable {
        /**
         * Path of the directory the test polls; the files created there are the only trace of
         * delivery the test checks.
         */
        private final String dir;

        public Seen(String dir) {
            this.dir = dir;
        }

        @Override
        public void onNext(Event e) {
            try {
                // An event with payload v1 creates dir/v1, using the payload bytes in the default
                // charset as the file name. A file that already exists is left as is.
                new File(dir, new String(e.getPayload())).createNewFile();
            } catch (IOException x) {
                // onNext cannot throw the checked IOException, so it is wrapped.
                throw new IllegalStateException(x);
            }
        }

        /**
         * Subscription, errors and completion are ignored; only onNext leaves a trace.
         */
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onComplete() {
        }
    }

    @Test
    public void recordsOfTheTopicReachTheRemoteObserverAndAreCommitted() throws Exception {
        // A fresh group with earliest reset lets the grid's consumer read the three records sent
        // before it starts.
        Map<String, String> props = clientProperties();
        props.put("group.id", "consumer-test");
        props.put("auto.offset.reset", "earliest");
        // the topic gets the broker's 2 partitions
        send("consumed", "k1", "v1", "k2", "v2", "k3", "v3");
        ConsumerGridAction action = new ConsumerGridBuilder("consumer-test").setKafkaTopic("consumed").setInvocationGridName("consumer-grid")
                .setKafkaServerProperties(props).withCustomPostEvent(new DefaultKafkaRecordPoster()).build();
        Pipeline pipeline = new Pipeline("consumer-test", "consumer-grid");
        new InvocationGridBuilder("consumer-grid").addStartupAction(pipeline.createRemoteObserverAction("seen", new Seen(dir.getPath())))
                .addStartupAction(action).load();

        // Each value v1 to v3 becomes a file, so all three files mean all three records were
        // delivered, whichever partition each landed on.
        await("records seen", () -> new File(dir, "v1").exists() && new File(dir, "v2").exists() && new File(dir, "v3").exists());
        // A separate consumer in the same group, used only to read committed offsets; it
        // subscribes to nothing.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<byte[], byte[]>(new HashMap<String, Object>(props))) {
            await("offsets committed", () -> {
                long committed = 0;
                // Sums the committed offsets of partitions 0 and 1, with an uncommitted partition
                // counting 0. A committed offset is the next one to read, so 3 records split as 2
                // and 1 give 2 + 1 = 3.
                for (int p = 0; p < 2; p++) {
                    OffsetAndMetadata o = consumer.committed(new TopicPartition("consumed", p));
                    committed += o == null ? 0 : o.offset();
                }
                return committed == 3;
            });
        }
    }

    /**
     * Counts the batches with records that it is given, and refuses each of them.
     */
    public static class Refusing extends KafkaRecordPoster {
        /**
         * Static, so the test reads one count shared by every Refusing instance, including the one
         * used inside the action.
         */
        static final AtomicInteger batches = new AtomicInteger();

        @Override
        public void processAndPostRecords(NamedCache cache, Pipeline pipeline, ConsumerRecords records) {
            // Empty polls pass without counting, so only batches carrying records raise the count.
            if (!records.isEmpty()) {
                batches.incrementAndGet();
                throw new IllegalStateException("refused");
            }
        }
    }

    @Test
    public void aStartAfterAFailedPostConsumesAgain() throws Exception {
        Map<String, String> props = clientProperties();
        props.put("group.id", "refusing-test");
        props.put("auto.offset.reset", "earliest");
        send("refused", "k1", "v1");
        // the action runs in this JVM, where its daemon's thread ends when the post fails
        ConsumerGridAction action = new ConsumerGridBuilder("refusing-test").setKafkaTopic("refused").setInvocationGridName("refusing-grid")
                .setKafkaServerProperties(props).withCustomPostEvent(new Refusing()).build();
        // The first execute polls the record and Refusing throws on it, which the first await
        // below detects as a count of 1.
        action.execute();
        await("first batch refused", () -> Refusing.batches.get() == 1);
        // Calls execute again on each check until it returns 1 and Refusing has seen a further
        // batch, showing the refused record was read again.
        await("consumed again", () -> action.execute() == 1 && Refusing.batches.get() > 1);
    }

    @Test
    public void aPropertiesFileWithoutSerializersIsRefused() throws Exception {
        File f = file("consumer.properties", "bootstrap.servers=" + bootstrap, "group.id=consumer-test");
        try {
            // The file holds only bootstrap servers and a group id, so build must refuse it with
            // IllegalArgumentException.
            new ConsumerGridBuilder("consumer-test").setKafkaTopic("consumed").setKafkaServerPropertiesFile(f).build();
            fail("properties without serializers accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
