package com.gallenia.soss.client.kafka.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class ConfigFileParser {

    /**
     * Reads key=value lines into a map. Empty lines and lines starting with '#' are skipped. A
     * line is kept only if splitting on '=' gives exactly two parts, so "a=b=c", "a=" and lines
     * without '=' are dropped. Keys and values are not trimmed, and a later duplicate key
     * overwrites an earlier one.
     */
    private Map<String, String> parse(File f) throws FileNotFoundException {
        HashMap<String, String> ret = new HashMap<String, String>(10);
        Scanner scanner = new Scanner(f);
        String line = "";
        String[] kvp = null;

        while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            if (line != null && !line.equals("") && line.charAt(0) != '#') {
                kvp = line.split("=");
                if (kvp.length == 2) {
                    ret.put(kvp[0], kvp[1]);
                }
            }
        }

        scanner.close();
        return ret;
    }

    /***
     * Parse the properties file and return a map.
     * @param propertiesFile Property file to parse.
     * @return Map containing parsed properties.
     * @throws FileNotFoundException Throws exception if file is not found.
     */
    public Map<String, String> parseAndGetProperties(File propertiesFile) throws FileNotFoundException {
        return parse(propertiesFile);
    }

    /***
     * Parse server config file and return a configuration wrapper.
     * @param serverParamsFile Server configuration file.
     * @return Configuration from server config.
     * @throws FileNotFoundException Throws exception if file is not found.
     */
    public KafkaConnectorConfiguration parseAndGetConfig(File serverParamsFile) throws FileNotFoundException{
        // The connectors map is left unset here, so writeOut and addConnectors need setConnectors
        // to be called first.
        KafkaConnectorConfiguration kcc = new KafkaConnectorConfiguration();
        Map<String,String> serverConfig = parse(serverParamsFile);
        kcc.setServerConfig(serverConfig);
        kcc.setServerFileName(serverParamsFile.getName());

        return kcc;
    }

    /***
     * parse the configuration files and return a configuration wrapper.
     * @param serverParamsFile Server configuration file.
     * @param connectorFiles Kafka filesource configuration file.
     * @return Configuration from server + connector configs.
     * @throws FileNotFoundException Throws exception if file is not found.
     */
    public KafkaConnectorConfiguration parseAndGetConfig(File serverParamsFile, File[] connectorFiles) throws FileNotFoundException{
        KafkaConnectorConfiguration kcc = new KafkaConnectorConfiguration();
        Map<String,String> serverConfig = parse(serverParamsFile);
        kcc.setServerConfig(serverConfig);
        kcc.setServerFileName(serverParamsFile.getName());
        // Connectors are keyed by file name only, so two files with the same name in different
        // directories leave just the last one parsed.
        Map<String, Map<String,String>> connectors = new HashMap<String,Map<String,String>>();

        for(File f:connectorFiles) {
            Map<String,String> connectorConfig = parse(f);
            connectors.put(f.getName(), connectorConfig);
        }

        kcc.setConnectors(connectors);
        return kcc;
    }
}
