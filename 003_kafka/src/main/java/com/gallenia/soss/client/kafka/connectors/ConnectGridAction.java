/*
 * Grid action that starts or stops the Kafka Connect daemon tied to a cache name. execute gets the
 * daemon from DaemonFactory, which creates it from the stored configuration when needed, then
 * applies the chosen operation; cache name, operation and configuration must be set before execute
 * runs.
 */
package com.gallenia.soss.client.kafka.connectors;

import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.kafka.config.KafkaConnectorConfiguration;
import com.gallenia.soss.client.pmi.GridAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectGridAction extends GridAction {
    static Logger _log = LogManager.getLogger(ConnectGridAction.class);
    String _cacheName;
    DaemonOperation _op;
    KafkaConnectorConfiguration _kcc;

    public DaemonOperation getOp() {
        return _op;
    }

    public void setOp(DaemonOperation op) {
        _op = op;
    }

    public String getCacheName() {
        return _cacheName;
    }

    public void setCacheName(String cacheName) {
        this._cacheName = cacheName;
    }

    public KafkaConnectorConfiguration getKafkaConfiguration() {
        return _kcc;
    }

    public void setKafkaConnectorConfiguration(KafkaConnectorConfiguration kcc) {
        this._kcc = kcc;
    }

    public int execute() throws InvokeException {
        try {
            // The configuration only counts the first time a cache name is seen; later calls get
            // the existing daemon and it is ignored.
            KafkaConnectDaemon daemon = DaemonFactory.getKafkaDaemon(getCacheName(), getKafkaConfiguration());
            if (daemon == null) {
                _log.error("EventListener was null.");
                return 0;
            } else {
                switch (getOp()) {
                    case Start:
                        daemon.start();
                        break;
                    case Stop:
                        daemon.stop();
                        break;
                    default:
                        throw new InvokeException("Unknown Operation.");
                }
                // 1 means the operation was handed to the daemon; 0 comes back for a missing
                // daemon or a NamedCacheException.
                return 1;
            }
        } catch (NamedCacheException nce) {
            return 0;
        }
    }
}
