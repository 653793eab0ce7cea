package com.gallenia.soss.client.kafka.streaming;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.kafka.config.ConfigFileParser;
import com.gallenia.soss.reactive.Pipeline;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * Builds a ProducerGrid, which publishes pipeline events from SOSS to a Kafka topic.
 */
public class ProducerGridBuilder {

    private final NamedCache _cache;
    private final String _cacheName;
    private Pipeline _pl;
    private String _kafkaTopic;
    private File _kafkaServerPropertiesPath;
    private String _subId;
    private Map<String, String> _properties;
    private String _invocationGridName;
    /**
     * The cache is opened immediately, so a bad name fails here with NamedCacheException, before
     * any setter is called.
     */
    public ProducerGridBuilder(String namedCacheName) throws NamedCacheException {
        _cacheName = namedCacheName;
        _cache =  CacheFactory.getCache(_cacheName);
        // build() always replaces this pipeline, so getPipeline returns this instance only before
        // build.
        _pl =  new Pipeline(_cacheName);
    }

    /**
     * Name of the kafka topic to send to.
     * @param topic
     * @return
     */
    public ProducerGridBuilder setKafkaTopic(String topic){
        _kafkaTopic = topic;
        return this;
    }

    /**
     * The path to the Kafka server config file.
     * @param kafkaServerPropertiesFile
     * @return
     */
    public ProducerGridBuilder setKafkaServerPropertiesFile(File kafkaServerPropertiesFile){
        _kafkaServerPropertiesPath = kafkaServerPropertiesFile;
        return this;
    }

    /**
     * An invocation grid name for the pipeline service.
     * @param invocationGridName - the name of the invocation grid.
     * @return
     */
    public ProducerGridBuilder setInvocationGridName(String invocationGridName){
        _invocationGridName = invocationGridName;
        return this;
    }

    /**
     * Kafka producer properties.  Bootstrapping will fail if the following keys are not in this collection:
     * ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
     * ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
     * ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
     * ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
     * ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG
     * @param props
     * @return
     */
    public ProducerGridBuilder setKafkaServerProperties(Map<String, String> props){
        // Validated before being stored, so a rejected map leaves any earlier properties in place.
        validateProperties(props);
        _properties = props;
        return this;
    }

    /**
     * Validates the required Kafka keys.
     * @param properties
     */
    private void validateProperties(Map<String, String> properties){
        // Checks run in order: null, then empty, then all five keys present. Only presence is
        // checked, not the values.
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
            throw new IllegalArgumentException("props was missing required key. Required: bootstrap.servers key.serializer value.serializer key.deserializer value.deserializer. keys:" + properties.keySet());
        }
    }

    /**
     *
     * @return a configured ProducerGrid instance
     * @throws NamedCacheException
     * @throws FileNotFoundException - If the properties file cannot be found.
     */
    public ProducerGrid build() throws NamedCacheException, FileNotFoundException {
        // Derived from the topic, so a topic of "orders" gives "sub_orders" and a null topic gives
        // "sub_null".
        _subId = String.format("sub_%s", _kafkaTopic);
        ConfigFileParser cfp = new ConfigFileParser();
        // Properties passed to setKafkaServerProperties take precedence; the file is only read
        // when none were set.
        if(_properties == null){
            _properties = cfp.parseAndGetProperties(_kafkaServerPropertiesPath);
            //Now, if the user didn't call setKafkaServerProperties, the bootstrapping will fail since they didn't pass it in any way.
            validateProperties(_properties);
        }
        // Rebuilt on every build so an invocation grid name set after construction is applied.
        // Without one, the pipeline uses only the cache name.
        _pl =  _invocationGridName == null ? new Pipeline(_cacheName) : new Pipeline(_cacheName, _invocationGridName );
        // Must come after the fields above are set, because ProducerGrid reads them through the
        // getters.
        ProducerGrid pg = new ProducerGrid(this);

        return pg;
    }

    /* Getters */
    /**
     *
     * @return The pre-configured NamedCache instance
     */
    public NamedCache getCache(){
        return _cache;
    }

    /**
     *
     * @return the pre-configured pipeline instance
     */
    public Pipeline getPipeline(){
        return _pl;
    }

    /**
     * Gets the kafka topic for the producer
     * @return
     */
    public String getKafkaTopic(){
        return _kafkaTopic;
    }

    /**
     * Gets the subscriber ID
     * @return
     */
    public String getSubscriberId(){
        return _subId;
    }

    /**
     * @return the kafka server properties
     */
    public Map<String, String> getKafkaServerProperties() {
        // Returns the same map that was set or parsed, not a copy.
        return _properties;
    }
}
