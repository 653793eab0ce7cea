package com.gallenia.soss.client.kafka;

import com.gallenia.soss.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Test classes extend this: one stand-in store server, ZooKeeper and Kafka broker on loopback per
 * test class (surefire forks a JVM per class, the client reads SOSS_HOME once per JVM).
 */
public abstract class KafkaStandIn {
    private static StandInServer server;
    protected static String bootstrap;
    protected static File dir;
    private static NIOServerCnxnFactory zooKeeper;
    private static KafkaServerStartable broker;

    @BeforeClass
    public static void startServers() throws Exception {
        dir = Files.createTempDirectory("kafka-test").toFile();
        server = new StandInServer(0, 1000).start();
        Files.write(new File(dir, "soss_params.txt").toPath(), ("svr_port " + server.getPort() + "\n").getBytes());
        Files.write(new File(dir, "soss_client_params.txt").toPath(), "runas_remcli 0\n".getBytes());
        // Set only after both parameter files are written, so the client finds them when it reads
        // the directory.
        System.setProperty("SOSS_HOME", dir.getPath());

        zooKeeper = new NIOServerCnxnFactory();
        // Port 0 lets the OS pick a port, read back later through getLocalPort; 100 caps the
        // client connections.
        zooKeeper.configure(new InetSocketAddress("127.0.0.1", 0), 100);
        // Snapshots and logs share one folder, and the tick time is 500 ms.
        zooKeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));
        // The broker's listener needs a concrete port, so one is probed first. Another process
        // could still take it between the probe and startup.
        int port = freePort();
        Properties p = new Properties();
        p.put("broker.id", "0");
        p.put("zookeeper.connect", "127.0.0.1:" + zooKeeper.getLocalPort());
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
        p.put("log.dirs", new File(dir, "kafka").getPath());
        // Two partitions for auto-created topics, which ConsumerGridTest relies on when it sums
        // committed offsets over partitions 0 and 1.
        p.put("num.partitions", "2");
        // With only one broker, the offsets topic must have one partition and one replica, or
        // group offset commits would fail to create it.
        p.put("offsets.topic.num.partitions", "1");
        p.put("offsets.topic.replication.factor", "1");
        // Without controlled shutdown, the lone broker stops without trying to hand leadership
        // elsewhere.
        p.put("controlled.shutdown.enable", "false");
        broker = new KafkaServerStartable(KafkaConfig.fromProps(p));
        broker.startup();
        bootstrap = "127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServers() throws IOException {
        broker.shutdown();
        broker.awaitShutdown();
        zooKeeper.shutdown();
        server.close();
    }

    protected static int freePort() throws IOException {
        // Binds port 0 on loopback to learn a free port, then closes the socket so the caller can
        // bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /**
     * Client properties for byte array keys and values.
     */
    protected static Map<String, String> clientProperties() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("bootstrap.servers", bootstrap);
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        return props;
    }

    protected static void send(String topic, String... keysAndValues) {
        // One producer per call. Closing it through try-with-resources waits for the pending
        // sends, so the records are on the broker when send returns.
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<byte[], byte[]>(new HashMap<String, Object>(clientProperties()))) {
            // Arguments alternate key and value. An odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                producer.send(new ProducerRecord<byte[], byte[]>(topic, keysAndValues[i].getBytes(), keysAndValues[i + 1].getBytes()));
            }
        }
    }

    protected static File file(String name, String... lines) throws IOException {
        File f = new File(dir, name);
        // Writes each line in UTF-8 followed by a line separator, replacing any existing file.
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    protected static void await(String what, Callable<Boolean> done) throws Exception {
        // Checks up to 600 times, 100 ms apart, or about 60 s. It then asserts once more, so a
        // late success still passes and a timeout fails naming what.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.call());
    }
}
