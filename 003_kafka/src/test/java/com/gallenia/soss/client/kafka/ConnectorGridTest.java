/*
 * Runs the sink connector end to end. The test writes a standalone Connect worker config and a
 * sink config to files, builds a connector grid action from them and starts an invocation grid
 * with that action. It then sends one record to connect-in and waits until its value appears under
 * its key in the named cache. Keys and values travel as base64 bytes through JsonConverter, and
 * the cache is read with a pass-through serializer so raw bytes are compared.
 */
package com.gallenia.soss.client.kafka;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.kafka.connectors.BootstrapMode;
import com.gallenia.soss.client.kafka.connectors.ConnectGridAction;
import com.gallenia.soss.client.kafka.connectors.SossSinkConnector;
import com.gallenia.soss.client.kafka.streaming.ConnectorGridBuilder;
import com.gallenia.soss.client.kafka.streaming.Constants;

import java.io.File;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * A Connect worker in the grid's worker runs the sink; records of the topic end in the cache.
 */
public class ConnectorGridTest extends KafkaStandIn {
    private static final String JSON = "org.apache.kafka.connect.json.JsonConverter";

    /**
     * A JsonConverter record holding bytes (the sink takes byte array keys and values).
     */
    private static String bytes(String s) {
        // For "k1" the bytes are encoded as azE=, giving
        // {"schema":{"type":"bytes"},"payload":"azE="}. The converter decodes this back to the two
        // bytes of "k1".
        return "{\"schema\":{\"type\":\"bytes\"},\"payload\":\"" + Base64.getEncoder().encodeToString(s.getBytes()) + "\"}";
    }

    @Test
    public void sinkPutsTheRecordsIntoTheCache() throws Exception {
        // Internal converters run with schemas off, offsets go to a file in the test directory,
        // and the REST listener takes a probed free loopback port instead of a fixed one.
        File worker = file("worker.properties", "bootstrap.servers=" + bootstrap, "key.converter=" + JSON, "value.converter=" + JSON,
                "internal.key.converter=" + JSON, "internal.value.converter=" + JSON, "internal.key.converter.schemas.enable=false",
                "internal.value.converter.schemas.enable=false", "offset.storage.file.filename=" + new File(dir, "offsets").getPath(),
                "rest.host.name=127.0.0.1", "rest.port=" + freePort());
        // The sink reads topic connect-in into cache connect-test with the put update strategy,
        // and one task is enough for the single record.
        File sink = file("sink.properties", "name=soss-sink", "connector.class=" + SossSinkConnector.class.getName(), "tasks.max=1",
                "topics=connect-in", "soss.namedcache.name=connect-test", "soss.update.strategy=" + Constants.SOSS_UPDATESTRATEGY_PUT);
        ConnectGridAction action = new ConnectorGridBuilder("connect-test").addKafkaServerPropertiesPath(worker)
                .addConnectorProperties(new File[]{sink}).addKafkaBootstrapMode(BootstrapMode.Standalone).build();
        new InvocationGridBuilder("connect-grid").addStartupAction(action).load();
        // Sent after the grid is loaded. The producer writes the JSON text's bytes as the record,
        // for the worker's converter to parse.
        send("connect-in", bytes("k1"), bytes("v1"));

        NamedCache cache = CacheFactory.getCache("connect-test");
        // With pass-through serialization, the key built from the bytes of "k1" and the value read
        // back can be compared as raw byte arrays.
        cache.setCustomSerialization(new Constants.PassThroughSerializer());
        CachedObjectId key = cache.createKey("k1".getBytes());
        // Polls for up to about 60 s, because the record reaches the cache asynchronously.
        await("record in the cache", () -> cache.contains(key));
        assertArrayEquals("v1".getBytes(), (byte[]) cache.get(key));
    }
}
