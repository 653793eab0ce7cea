package com.gallenia.soss.client.kafka.streaming;

import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.kafka.config.ConfigFileParser;
import com.gallenia.soss.client.kafka.config.KafkaConsumerConfiguration;
import com.gallenia.soss.client.kafka.consumers.ConsumerGridAction;
import com.gallenia.soss.client.kafka.consumers.DefaultKafkaRecordPoster;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a consumer grid instance that will read data from the kafka topic and put the result into the SOSS grid.
 */
public class ConsumerGridBuilder {
    private String _cacheName;
    private String _kafkaTopic;
    private String _igName;
    private Logger _log;
    private File _kafkaServerPropertiesPath;
    private Map<String, String> _properties;
    private KafkaConsumerConfiguration _kcc;
    /**
     * Used unless withCustomPostEvent replaces it.
     */
    private KafkaRecordPoster _poster = new DefaultKafkaRecordPoster();

    /**
     * Only stores the name; no cache is opened here.
     */
    public ConsumerGridBuilder(String namedCacheName) {
        _log = LogManager.getLogger(ConnectorGridBuilder.class);
        _cacheName = namedCacheName;
    }

    /**
     * Setter for the Kafka topic to read from.
     * @param topic
     * @return
     */
    public ConsumerGridBuilder setKafkaTopic(String topic){
        _kafkaTopic = topic;
        return this;
    }

    /**
     * Setter for the invocation grid that will be used to invoke the pipeline event consumer.
     * @param invocationGridName
     * @return
     */
    public ConsumerGridBuilder setInvocationGridName(String invocationGridName){
        _igName = invocationGridName;
        return this;
    }

    /**
     * Setter for the file path containing the kafka server configuration.
     * @param kafkaServerPropertiesFile
     * @return
     */
    public ConsumerGridBuilder setKafkaServerPropertiesFile(File kafkaServerPropertiesFile){
        _kafkaServerPropertiesPath = kafkaServerPropertiesFile;
        return this;
    }

    /**
     * Custom class that deserializes and posts Kafka Records to the SOSS grid.
     * @param kafkaRecordPoster
     * @return
     */
    public ConsumerGridBuilder withCustomPostEvent(KafkaRecordPoster kafkaRecordPoster){
        // Replaces the default poster. No null check is made.
        _poster = kafkaRecordPoster;
        return this;
    }

    /**
     * Sets the property specification for connecting to the desired Kafka topic. An exception will be thrown if it does
     * not contain the necessary bootstrap settings keys.
     * @param props - contains a minimum of: bootstrap.servers, key.serializer, key.deserializer, value.serializer, value.deserializer
     * @return
     */
    public ConsumerGridBuilder setKafkaServerProperties(Map<String, String> props){
        // Validated before being stored, so a rejected map leaves any earlier properties in place.
        validateProperties(props);
        _properties = props;
        return this;
    }

    /**
     * Validates keys and throws an exception if the property set does not contain includes the following keys:
     * bootstrap.servers, key.serializer, key.deserializer, value.serializer, value.deserializer
     * @param properties
     */
    private void validateProperties(Map<String, String> properties){
        // Checks run in order: null, then empty, then all five keys present. Only the keys are
        // checked, so a key mapped to null or an empty value still passes.
        if(properties == null){
            throw new NullPointerException("props was null.");
        }else if(properties.size() == 0){
            throw new IllegalArgumentException("props was empty - required: bootstrap.servers key.serializer value.serializer key.deserializer value.deserializer");
        }else if(properties.containsKey("bootstrap.servers") &&
                properties.containsKey("key.serializer") &&
                properties.containsKey("key.deserializer") &&
                properties.containsKey("value.serializer") &&
                properties.containsKey("value.deserializer")){

        }else{
            // Lists the keys that were given, so it shows which required one is missing.
            throw new IllegalArgumentException("props was missing required key. Required: bootstrap.servers key.serializer value.serializer key.deserializer value.deserializer. keys:" + properties.keySet());
        }
    }

    /**
     * Builds all required components for ConsumerGridAction, including KafkaConsumerConfiguration. Lazily-initializes
     * the Kafka server configuration from the Kafka properties file if no properties were passed in with
     * setKafkaServerProperties().
     * @return
     * @throws NamedCacheException
     * @throws FileNotFoundException
     * @throws StateServerException
     */
    public ConsumerGridAction build() throws NamedCacheException, FileNotFoundException, StateServerException {
        ConfigFileParser cfp = new ConfigFileParser();
        // Properties passed to setKafkaServerProperties take precedence; the file is only read
        // when none were set.
        if(_properties == null){
            // A file lacking any of the five keys is rejected by the validation that follows.
            _properties = cfp.parseAndGetProperties(_kafkaServerPropertiesPath);
            //Now, if the user didn't call setKafkaServerProperties, the bootstrapping will fail since they didn't pass it in any way.
            validateProperties(_properties);
        }
        // Topic, cache name and grid name are passed through without checks here and may still be
        // null.
        _kcc = new KafkaConsumerConfiguration(_kafkaTopic, _cacheName, _igName, _poster, _properties);

        ConsumerGridAction cga = new ConsumerGridAction(_kcc);
        return cga;
    }
}
