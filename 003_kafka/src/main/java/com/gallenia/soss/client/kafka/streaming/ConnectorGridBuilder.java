/*
 * Collects the inputs for starting Kafka connectors (a worker properties file, connector
 * properties files and a bootstrap mode) and turns them into a ConnectGridAction whose operation
 * is Start. The constructor looks up the named cache. build parses the files through
 * ConfigFileParser, stamps the mode onto the parsed configuration and hands the cache name and
 * configuration to the action. Setters return the builder, so calls can be chained in any order
 * before build.
 */
package com.gallenia.soss.client.kafka.streaming;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.kafka.config.ConfigFileParser;
import com.gallenia.soss.client.kafka.config.KafkaConnectorConfiguration;
import com.gallenia.soss.client.kafka.connectors.BootstrapMode;
import com.gallenia.soss.client.kafka.connectors.ConnectGridAction;
import com.gallenia.soss.client.kafka.connectors.DaemonOperation;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a ConnectGridAction that starts the configured Kafka connectors.
 */
public class ConnectorGridBuilder {
    private NamedCache _cache;
    private String _cacheName;
    private Logger _log;
    private File _kafkaServerPropertiesPath;
    private File[] _connectorPropertiesPaths;
    private KafkaConnectorConfiguration _kcc;
    /**
     * Standalone unless addKafkaBootstrapMode is called; the constructor assigns the same value
     * again.
     */
    private BootstrapMode _mode = BootstrapMode.Standalone;

    public ConnectorGridBuilder(String namedCacheName){
        try {

            // The logger is assigned before the cache lookup so the catch block below can use it.
            _log = LogManager.getLogger(ConnectorGridBuilder.class);
            _cacheName = namedCacheName;
            _cache = CacheFactory.getCache(_cacheName);
            _mode = BootstrapMode.Standalone;
        } catch (NamedCacheException e) {
            // A failed lookup is only logged: the builder is still created with _cache left null,
            // and build does not read _cache.
            _log.error(e.getMessage());
        }
    }

    /**
     * A Kafka connect worker properties file
     * @param kafkaPropertiesPath
     * @return
     */
    public ConnectorGridBuilder addKafkaServerPropertiesPath(java.io.File kafkaPropertiesPath){
        _kafkaServerPropertiesPath = kafkaPropertiesPath;
        return this;
    }

    /**
     * A list of paths to the requisite connector configuration files.
     * @param connectorPropertiesPaths
     * @return
     */
    public ConnectorGridBuilder addConnectorProperties(java.io.File[] connectorPropertiesPaths){
        _connectorPropertiesPaths = connectorPropertiesPaths;
        return this;
    }

    /**
     * The bootstrap mode for the new kafka server instance.
     * @param mode
     * @return
     */
    public ConnectorGridBuilder addKafkaBootstrapMode(BootstrapMode mode){
        _mode = mode;
        return this;
    }

    /**
     *
     * @return The ConnectGridAction instance.
     * @throws NamedCacheException
     * @throws FileNotFoundException
     */
    public ConnectGridAction build() throws NamedCacheException, FileNotFoundException {
        ConfigFileParser cfp = new ConfigFileParser();
        // Each call to build parses the files again and replaces _kcc with the new result.
        _kcc = cfp.parseAndGetConfig(_kafkaServerPropertiesPath, _connectorPropertiesPaths);
        _kcc.setBootstrapMode(_mode);
        ConnectGridAction cga = new ConnectGridAction();
        cga.setCacheName(_cacheName);
        cga.setKafkaConnectorConfiguration(_kcc);
        // The action always carries the Start operation; this builder offers no way to choose
        // another.
        cga.setOp(DaemonOperation.Start);
        return cga;
    }
}
