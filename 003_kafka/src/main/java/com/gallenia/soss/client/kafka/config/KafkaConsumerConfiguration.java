/*
 * Holder for what a consumer needs: topic, target cache name, invocation grid name, record poster
 * and extra properties, all fixed at construction.
 */
package com.gallenia.soss.client.kafka.config;

import com.gallenia.soss.client.kafka.consumers.DaemonOperation;
import com.gallenia.soss.client.kafka.streaming.KafkaRecordPoster;

import java.io.Serializable;
import java.util.Map;

public class KafkaConsumerConfiguration implements Serializable{
    private String _topic;
    private String _cacheName;
    private Map<String,String> _properties;
    /**
     * No setter exists, so every instance reports Start.
     */
    private DaemonOperation _op = DaemonOperation.Start;
    private String _igName;
    private KafkaRecordPoster _poster;

    public KafkaConsumerConfiguration(String topic, String cacheName, String igName, KafkaRecordPoster poster, Map<String,String> properties){
        _topic = topic;
        _cacheName = cacheName;
        _properties = properties;
        _igName = igName;
        _poster = poster;
    }

    public String getTopic(){
        return _topic;
    }

    public String getCacheName(){
        return _cacheName;
    }

    /**
     * Returns the same map passed to the constructor, so changes made through it are shared.
     */
    public Map<String,String> getProperties(){
        return _properties;
    }

    public DaemonOperation getOp(){
        return _op;
    }
    
    public KafkaRecordPoster getKafkaRecordPoster(){
        return _poster;
    }

    public String getInvocationGridName(){
        return _igName;
    }
}
