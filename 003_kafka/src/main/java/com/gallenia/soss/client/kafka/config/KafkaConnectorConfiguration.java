/*
 * Carries one Kafka Connect setup: a worker's settings with the name of the file they came from,
 * one settings map per connector, and a bootstrap mode. writeOut turns the maps back into property
 * files and swaps each stored name for the absolute path of the file it wrote, so code running
 * after it sees file paths rather than bare names.
 */
package com.gallenia.soss.client.kafka.config;

import com.gallenia.soss.client.kafka.connectors.BootstrapMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaConnectorConfiguration implements Serializable {
    Logger _log = LogManager.getLogger(KafkaConnectorConfiguration.class);
    private Map<String, String> _serverConfig;
    private String _serverFileName;
    /**
     * Keyed by file name when built from files; after writeOut each key is an absolute path.
     */
    private Map<String, Map<String, String>> _connectors;
    private BootstrapMode _bootstrapMode;

    public Map<String, String> getServerConfig() {
        return _serverConfig;
    }

    public void setServerConfig(Map<String, String> serverConfig) {
        this._serverConfig = serverConfig;
    }

    public String getServerFileName() {
        return _serverFileName;
    }

    public void setServerFileName(String serverFileName) {
        this._serverFileName = serverFileName;
    }

    public Map<String, Map<String, String>> getConnectors() {
        return _connectors;
    }

    public void setConnectors(Map<String, Map<String, String>> connectors) {
        this._connectors = connectors;
    }

    /**
     * Only the file's name becomes the key, so same-named files from different directories replace
     * each other; the map must already be set.
     */
    public void addConnectors(File path, Map<String, String> params) {
        _connectors.put(path.getName(), params);
    }

    public BootstrapMode getBootstrapMode() {
        return _bootstrapMode;
    }

    public void setBootstrapMode(BootstrapMode bootstrapMode) {
        this._bootstrapMode = bootstrapMode;
    }

    /***
     * Write the configuration maps to files and re-key them by absolute path.
     * @throws FileNotFoundException
     */
    public void writeOut() throws FileNotFoundException{
        // Example: a stored name "worker.properties" is written in the working directory and then
        // replaced by that file's absolute path.
        _serverFileName = writeMap(_serverFileName,_serverConfig).getAbsolutePath();

        // iterate over a copy of the keys since the map is modified in the loop
        for(String path:new ArrayList<String>(_connectors.keySet())) {
            Map<String,String> params = _connectors.get(path);
            File key = writeMap(path,params);
            _connectors.remove(path);
            _connectors.put(key.getAbsolutePath(),params);
        }
    }

    private File writeMap(String name, Map<String,String> map) throws FileNotFoundException{
        File f = new File(name);
        PrintWriter pw = new PrintWriter(f);
        // One "key=value" line per entry, in the map's iteration order; PrintWriter creates the
        // file or truncates an existing one.
        for(String key: map.keySet())
            pw.write(String.format("%s=%s\n", key, map.get(key)));
        pw.flush();
        pw.close();
        return f;
    }
}
