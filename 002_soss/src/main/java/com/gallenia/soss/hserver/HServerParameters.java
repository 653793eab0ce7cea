package com.gallenia.soss.hserver;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Integer settings of the hServer map/reduce steps, read from the job configuration when there
 * is one and set there, else their defaults.
 */
public class HServerParameters {
    private static final Map<String, Integer> DEFAULTS = new HashMap<String, Integer>();

    static {
        DEFAULTS.put("mapred.hserver.setting.map.outputchunksizekb", 128);
        DEFAULTS.put("mapred.hserver.setting.map.hashtablesize", 16384);
        DEFAULTS.put("mapred.hserver.setting.map.maxtempmemorykb", 65536);
        // 0 puts no cap on the slots beyond the processor count.
        DEFAULTS.put("mapred.hserver.maxslots", 0);
    }

    public static Object getSetting(String name, Configuration configuration) {
        Integer value = DEFAULTS.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Unknown hServer setting: " + name);
        }
        return configuration == null ? value : configuration.getInt(name, value);
    }
}
