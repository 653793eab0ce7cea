/*
 * Runs a single-node ZooKeeper and then a Kafka broker that registers with it, both on the
 * loopback address and storing data in a new temporary directory. ZooKeeper has to be listening
 * before the broker starts, because the broker connects to zookeeper.connect at startup.
 */
package com.gallenia.soss.examples;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts ZooKeeper on 127.0.0.1:2181 and a Kafka broker on 127.0.0.1:9092 for KafkaExample, with
 * their data in a temporary folder. Runs until stopped (Ctrl-C).
 */
public class KafkaBroker {

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("kafka-example").toFile();
        NIOServerCnxnFactory zooKeeper = new NIOServerCnxnFactory();
        // ZooKeeper accepts at most 100 client connections from one address.
        zooKeeper.configure(new InetSocketAddress("127.0.0.1", 2181), 100);
        // Snapshots and the transaction log share the "zk" folder, and the tick time is 500 ms.
        zooKeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));
        Properties p = new Properties();
        p.put("broker.id", "0");
        p.put("zookeeper.connect", "127.0.0.1:2181");
        p.put("listeners", "PLAINTEXT://127.0.0.1:9092");
        p.put("log.dirs", new File(dir, "kafka").getPath());
        p.put("num.partitions", "2");
        // There is only one broker, so the offsets topic can have just one replica; the default of
        // 3 would leave that topic impossible to create.
        p.put("offsets.topic.replication.factor", "1");
        new KafkaServerStartable(KafkaConfig.fromProps(p)).startup();
        System.out.println("Kafka broker on 127.0.0.1:9092, data in " + dir);
    }
}
