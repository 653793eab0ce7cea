/*
 * Sink connector that reads the cache name, update strategy and invocation grid name from its
 * configuration and hands an identical copy of them to each SossSinkTask. Defaults fill in a
 * missing cache name or strategy; the grid name is passed on only when it was given.
 */
package com.gallenia.soss.client.kafka.connectors;

import com.gallenia.soss.client.kafka.streaming.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;

public class SossSinkConnector extends SinkConnector {
    private String sossNamedCacheName;
    private String sossUpdateStrategy;
    private String sossInvocationGridName;
    private Map<String, String> config;

    public String version() {
        return AppInfoParser.getVersion();
    }

    public void start(Map<String, String> props) {
        sossNamedCacheName = props.get("soss.namedcache.name");
        sossUpdateStrategy = props.get("soss.update.strategy");
        sossInvocationGridName = props.get("soss.invocationgrid.name");
    }

    public Class<? extends Task> taskClass() {
        return SossSinkTask.class;
    }

    /***
     * Set configuration for num tasks.
     */
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        ArrayList<Map<String, String>> configs = new ArrayList<>();

        // Example: maxTasks 3 gives three equal maps; maxTasks 0 gives an empty list.
        for (int i = 0; i < maxTasks; i++) {
            Map<String, String> config = new HashMap<>();
            // The defaults also apply if taskConfigs runs before start, since the fields are then
            // still null.
            config.put("soss.namedcache.name", (sossNamedCacheName != null) ? sossNamedCacheName : "KafkaConnector");
            config.put("soss.update.strategy", (sossUpdateStrategy != null) ? sossUpdateStrategy : "soss.namedcache.post");
            if (sossInvocationGridName != null)
                config.put("soss.invocationgrid.name", sossInvocationGridName);
            configs.add(config);
        }

        return configs;
    }

    /**
     * Holds nothing to release; the tasks do the writing.
     */
    public void stop() {

    }

    public ConfigDef config() {
        return Constants.CONFIG_DEF;
    }
}
