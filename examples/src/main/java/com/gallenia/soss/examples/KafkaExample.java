/*
 * Sets up shared Kafka client settings, a producer grid, a pipeline and the Connect configuration
 * files, then loads one grid with all four startup actions. main then sends two orders through the
 * producer grid and one price record straight to Kafka. It polls both caches for up to 30 seconds,
 * prints what arrived, and unloads the grid before clearing the caches.
 */
package com.gallenia.soss.examples;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.kafka.connectors.BootstrapMode;
import com.gallenia.soss.client.kafka.connectors.SossSinkConnector;
import com.gallenia.soss.client.kafka.streaming.ConnectorGridBuilder;
import com.gallenia.soss.client.kafka.streaming.Constants;
import com.gallenia.soss.client.kafka.streaming.ConsumerGridBuilder;
import com.gallenia.soss.client.kafka.streaming.ProducerGrid;
import com.gallenia.soss.client.kafka.streaming.ProducerGridBuilder;
import com.gallenia.soss.reactive.Pipeline;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Kafka and the store through one invocation grid, against the broker of KafkaBroker: its producer
 * action sends the events posted to the pipeline of "orders" to the topic "orders"; its consumer
 * action posts the records of "orders" to the pipeline of "shipments", whose observer (also in the
 * grid) stores them; its Connect worker's sink puts the records of the topic "prices" into the
 * cache "prices". The store is found through SOSS_HOME, as for NamedCacheExample.
 */
public class KafkaExample {
    /**
     * Appending "Serializer" or "Deserializer" gives the byte-array serializer and deserializer
     * class names.
     */
    private static final String BYTES = "org.apache.kafka.common.serialization.ByteArray";
    /**
     * Used for the worker's key, value and internal converters.
     */
    private static final String JSON = "org.apache.kafka.connect.json.JsonConverter";

    public static void main(String[] args) throws Exception {
        // One map serves the producer grid, the consumer grid and the plain KafkaProducer below.
        // Each client uses only the keys it knows: producers take the serializers, the consumer
        // takes the deserializers, group and offset reset.
        Map<String, String> props = new HashMap<String, String>();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key.serializer", BYTES + "Serializer");
        props.put("value.serializer", BYTES + "Serializer");
        props.put("key.deserializer", BYTES + "Deserializer");
        props.put("value.deserializer", BYTES + "Deserializer");
        props.put("group.id", "kafka-example");
        // The group has no committed offset on its first run, so "earliest" lets the consumer read
        // orders sent before it joined.
        props.put("auto.offset.reset", "earliest");

        // The grid name must match the grid loaded below, so that the producer action runs there.
        ProducerGrid producer = new ProducerGridBuilder("orders").setKafkaTopic("orders").setKafkaServerProperties(props)
                .setInvocationGridName("kafka-grid").build();
        // The consumer action built below posts the records of "orders" to this pipeline by its
        // name.
        Pipeline shipments = new Pipeline("shipments", "kafka-grid");
        // a Connect worker (standalone) with the sink connector; the values are JSON with a bytes schema
        File dir = Files.createTempDirectory("kafka-example").toFile();
        // The internal converters store Connect's own offsets as plain JSON without schemas. In
        // standalone mode the offsets go to the given file, and the REST interface binds to the
        // loopback address.
        File worker = write(dir, "kafka-example-worker.properties", "bootstrap.servers=127.0.0.1:9092", "key.converter=" + JSON,
                "value.converter=" + JSON, "internal.key.converter=" + JSON, "internal.value.converter=" + JSON,
                "internal.key.converter.schemas.enable=false", "internal.value.converter.schemas.enable=false",
                "offset.storage.file.filename=" + new File(dir, "offsets").getPath(), "rest.host.name=127.0.0.1");
        // The sink reads the topic "prices" and puts each record into the cache "prices",
        // overwriting any earlier value.
        File sink = write(dir, "kafka-example-sink.properties", "name=prices-sink", "connector.class=" + SossSinkConnector.class.getName(),
                "tasks.max=1", "topics=prices", "soss.namedcache.name=prices", "soss.update.strategy=" + Constants.SOSS_UPDATESTRATEGY_PUT);

        // the grid's library ($SOSS_HOME/kafka) holds soss-kafka and the Kafka client and Connect jars
        InvocationGrid grid = new InvocationGridBuilder("kafka-grid").addClass(KafkaExample.class).setLibraryPath("kafka")
                .addStartupAction(producer.createGridAction())
                .addStartupAction(shipments.createRemoteObserverAction("store", new Store()))
                .addStartupAction(new ConsumerGridBuilder("shipments").setKafkaTopic("orders").setKafkaServerProperties(props)
                        .setInvocationGridName("kafka-grid").build())
                .addStartupAction(new ConnectorGridBuilder("prices").addKafkaServerPropertiesPath(worker)
                        .addConnectorProperties(new File[]{sink}).addKafkaBootstrapMode(BootstrapMode.Standalone).build())
                .load();

        // Each order is keyed by its name's bytes, with the payload "order o1" or "order o2".
        for (String order : new String[]{"o1", "o2"}) {
            producer.postEvent(order.getBytes(), ("order " + order).getBytes());
        }
        // try-with-resources closes the producer, and closing waits until the sent record has been
        // delivered, before polling starts.
        try (KafkaProducer<byte[], byte[]> prices = new KafkaProducer<byte[], byte[]>(new HashMap<String, Object>(props))) {
            // Both key and value are JSON envelopes with a bytes schema, as the worker's
            // JsonConverter expects. json("3"), for example, has the payload "Mw==".
            prices.send(new ProducerRecord<byte[], byte[]>("prices", json("apple"), json("3")));
        }

        NamedCache shipped = CacheFactory.getCache("shipments");
        NamedCache priced = CacheFactory.getCache("prices");
        // With pass-through serialization, get returns the stored byte[] unchanged, which is what
        // the cast below expects.
        priced.setCustomSerialization(new Constants.PassThroughSerializer());
        // Polls every 100 ms, 300 times at most (about 30 seconds), and stops early once "o2" is
        // shipped and "apple" is priced. Either way it goes on to print whatever is present.
        for (int i = 0; i < 300 && !(shipped.contains(shipped.createKey("o2".getBytes())) && priced.contains(priced.createKey("apple".getBytes()))); i++) {
            Thread.sleep(100);
        }
        System.out.println("shipments: " + shipped.get(shipped.createKey("o1".getBytes())) + ", " + shipped.get(shipped.createKey("o2".getBytes())));
        System.out.println("price of apple: " + new String((byte[]) priced.get(priced.createKey("apple".getBytes()))));
        // The grid is unloaded first, then both caches are cleared so the next run starts from
        // empty caches.
        grid.unload();
        shipped.clear();
        priced.clear();
    }

    private static File write(File dir, String name, String... lines) throws Exception {
        // Files.write writes each string as one line in UTF-8, creating or truncating the file.
        return Files.write(new File(dir, name).toPath(), Arrays.asList(lines)).toFile();
    }

    /**
     * Encodes s in Base64 as the payload of a schema of type bytes; "apple" becomes the payload
     * "YXBwbGU=".
     */
    private static byte[] json(String s) {
        return ("{\"schema\":{\"type\":\"bytes\"},\"payload\":\"" + Base64.getEncoder().encodeToString(s.getBytes()) + "\"}").getBytes();
    }

    /**
     * Runs in the grid's worker: stores each shipment event's payload under its id.
     */
    public static class Store implements Observer<Event>, Serializable {
        /**
         * Each event overwrites the cache entry under its id with its payload decoded as a String.
         * onNext cannot throw the checked NamedCacheException, so it is rethrown unchecked.
         */
        @Override
        public void onNext(Event e) {
            try {
                e.getCache().put(e.getId(), new String(e.getPayload()));
            } catch (NamedCacheException x) {
                throw new IllegalStateException(x);
            }
        }

        /**
         * Subscription, errors and completion need no handling, so these callbacks do nothing.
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
}
