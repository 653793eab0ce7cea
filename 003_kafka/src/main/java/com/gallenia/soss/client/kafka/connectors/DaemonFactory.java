/*
 * Keeps one Kafka Connect daemon per cache name and runs it on a background thread. start writes
 * the configuration files and launches a daemon thread whose run method builds a standalone or
 * distributed worker, starts Connect, registers each connector map and then blocks until Connect
 * stops. stop interrupts that thread and stops Connect, which lets run return. The running flag
 * and the Connect instance are volatile because both the caller's thread and the operating thread
 * touch them.
 */
package com.gallenia.soss.client.kafka.connectors;

import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.kafka.config.KafkaConnectorConfiguration;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.Connect;
import org.apache.kafka.connect.runtime.ConnectorFactory;
import org.apache.kafka.connect.runtime.Herder;
import org.apache.kafka.connect.runtime.Worker;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.runtime.distributed.DistributedConfig;
import org.apache.kafka.connect.runtime.distributed.DistributedHerder;
import org.apache.kafka.connect.runtime.rest.RestServer;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorInfo;
import org.apache.kafka.connect.runtime.standalone.StandaloneConfig;
import org.apache.kafka.connect.runtime.standalone.StandaloneHerder;
import org.apache.kafka.connect.storage.FileOffsetBackingStore;
import org.apache.kafka.connect.storage.KafkaConfigBackingStore;
import org.apache.kafka.connect.storage.KafkaOffsetBackingStore;
import org.apache.kafka.connect.storage.KafkaStatusBackingStore;
import org.apache.kafka.connect.util.Callback;
import org.apache.kafka.connect.util.FutureCallback;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DaemonFactory {
    /**
     * Entries are only added here, so a stopped daemon is handed out again by the next lookup for
     * the same name.
     */
    static ConcurrentHashMap<String, KafkaConnectDaemon> factory = new ConcurrentHashMap<String, KafkaConnectDaemon>();

    /**
     * Synchronized so two callers with the same new name cannot each create a daemon; the first
     * caller's configuration is the one kept.
     */
    public static synchronized KafkaConnectDaemon getKafkaDaemon(String cacheName, KafkaConnectorConfiguration kcc) throws NamedCacheException {
        KafkaConnectDaemon daemon = null;
        if (factory.containsKey(cacheName)) {
            daemon = factory.get(cacheName);
        } else {
            daemon = new KafkaConnectDaemonImpl(cacheName, kcc);
            factory.put(cacheName, daemon);
        }
        return daemon;
    }

    static class KafkaConnectDaemonImpl implements KafkaConnectDaemon, Runnable {
        volatile boolean _running;
        Logger _log = LogManager.getLogger(KafkaConnectDaemon.class);
        Thread _operatingThread;
        KafkaConnectorConfiguration _kcc;
        String _cacheName;

        WorkerConfig _serverConfig;
        RestServer _restSerice;
        URI _advertisedUrl;
        String _workerId;
        Worker _worker;
        Herder _herder;

        volatile Connect _connect;

        private KafkaConnectDaemonImpl(String cacheName, KafkaConnectorConfiguration kcc) throws NamedCacheException {
            _kcc = kcc;
            _cacheName = cacheName;
        }

        public void run() {
            try {
                Time time = Time.SYSTEM;
                ConnectorFactory connectorFactory = new ConnectorFactory();

                // Each branch produces a worker config, REST server, worker and herder; Connect is
                // built from the herder and REST server after the switch.
                switch (_kcc.getBootstrapMode()) {
                    case Distributed:

                        _serverConfig = new DistributedConfig(_kcc.getServerConfig());
                        _restSerice = new RestServer(_serverConfig);

                        _advertisedUrl = _restSerice.advertisedUrl();
                        // The worker id is the advertised host and port, e.g. host "node1" and
                        // port 8083 give "node1:8083"; this branch keeps it local while the
                        // standalone branch stores it in _workerId.
                        String workerId = _advertisedUrl.getHost() + ":" + _advertisedUrl.getPort();

                        // Distributed mode keeps offsets, status and connector configs in Kafka
                        // topics through these backing stores, each configured from the same
                        // worker config.
                        KafkaOffsetBackingStore offsetBackingStore = new KafkaOffsetBackingStore();
                        offsetBackingStore.configure(_serverConfig);

                        _worker = new Worker(workerId, time, connectorFactory, _serverConfig, offsetBackingStore);

                        KafkaStatusBackingStore kafkaStatusBackingStore = new
                                KafkaStatusBackingStore(time, _worker.getInternalValueConverter());
                        kafkaStatusBackingStore.configure(_serverConfig);

                        KafkaConfigBackingStore configBackingStore = new KafkaConfigBackingStore(_worker.getInternalValueConverter(), _serverConfig);
                        _herder = new DistributedHerder((DistributedConfig) _serverConfig, time, _worker, kafkaStatusBackingStore, configBackingStore, _advertisedUrl.toString());
                        break;
                    case Standalone:
                        _log.info("Initializing standalone connector.");
                        _serverConfig = new StandaloneConfig(_kcc.getServerConfig());
                        _restSerice = new RestServer(_serverConfig);

                        _advertisedUrl = _restSerice.advertisedUrl();

                        _workerId = String.format("%s:%s", _advertisedUrl.getHost(), _advertisedUrl.getPort());

                        // Standalone mode keeps offsets in a local file and has no status or
                        // config stores.
                        _worker = new Worker(_workerId, time, connectorFactory, _serverConfig, new FileOffsetBackingStore());
                        _herder = new StandaloneHerder(_worker);
                        break;
                    default:
                        throw new ConnectException(String.format("Unknown bootstrap mode (%s). Expected distributed or standalone.", _kcc.getBootstrapMode().toString()));
                }


                _connect = new Connect(_herder, _restSerice);
                try {

                    _log.info(String.format("Starting connector."));
                    // Connectors can only be registered once Connect, with its herder and REST
                    // server, is running.
                    _connect.start();
                    _log.info("Connector started.");

                    Map<String, Map<String, String>> connectors = _kcc.getConnectors();
                    // Keys are the absolute paths set by writeOut during start; they are only used
                    // in log messages.
                    for (String path : connectors.keySet()) {
                        Map<String, String> params = connectors.get(path);

                        addConnector(path, params);
                    }
                } catch (Exception e) {
                    _log.error("Stopping after connector error", e);
                    // Stopping here makes the awaitStop below return, so a failed registration
                    // ends the thread instead of leaving it blocked.
                    _connect.stop();
                }
                _log.info("Waiting for connector stop.");
                // Blocks the operating thread until Connect is stopped, normally by stop() on
                // another thread.
                _connect.awaitStop();
                _log.info("Stopping connector.");
            } catch (Exception e) {
                _log.error("Stopping after connector error", e);
                // Connect is still null when the failure happened while building the worker.
                if (_connect != null)
                    _connect.stop();
            }
        }

        private void addConnectorHelper(String propsName, Map<String, String> props) throws ExecutionException, InterruptedException {
            FutureCallback<Herder.Created<ConnectorInfo>> cb
                    = new FutureCallback<Herder.Created<ConnectorInfo>>(
                    new Callback<Herder.Created<ConnectorInfo>>() {
                        public void onCompletion(Throwable error, Herder.Created<ConnectorInfo> info) {
                            if (error != null) {
                                _log.error("Failed to create job for {}", propsName);
                                _log.error(error.getMessage());
                            } else
                                _log.info("Created connector {}", info.result().name());
                        }
                    }
            );

            // Registers the connector under its "name" property; false refuses to replace an
            // existing connector of that name.
            _herder.putConnectorConfig(props.get("name"), props, false, cb);
            // Waits for the herder; an error given to the callback is also thrown from get as an
            // ExecutionException, which addConnector catches.
            cb.get();
        }

        public synchronized void start() {
            if (!running()) {
                try {
                    // Files are written before the thread starts, so connector keys are already
                    // absolute paths when run reads them; if writing fails the flag stays false
                    // and a later start can retry.
                    _kcc.writeOut();
                    // Set before the thread starts so a second start meanwhile sees the daemon as
                    // running.
                    _running = true;
                    _operatingThread = new Thread(this);
                    _operatingThread.setDaemon(true);
                    _operatingThread.start();

                } catch (FileNotFoundException e) {
                    throw new RuntimeException("Couldn't start connector.");
                }
            }
        }

        public synchronized void stop() {
            if (running()) {
                // The interrupt alone does not end run; stopping Connect is what releases
                // awaitStop.
                if (_operatingThread.isAlive())
                    _operatingThread.interrupt();
                if (_connect != null)
                    _connect.stop();
                _running = false;
            }
        }

        public void addConnector(String path, Map<String, String> params) {
            try {
                addConnectorHelper(path, params);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public boolean running() {
            return _running;
        }
    }
}
