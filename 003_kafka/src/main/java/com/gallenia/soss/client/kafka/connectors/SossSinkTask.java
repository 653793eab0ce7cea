/*
 * Sink task that writes each Kafka record into a named cache. start resolves the cache and the
 * update strategy: post sends each record as an event through a Pipeline tied to an invocation
 * grid, while put stores the value under the record key with a pass-through serializer. put relies
 * on the cache, strategy and pipeline that start sets, so start must run first.
 */
package com.gallenia.soss.client.kafka.connectors;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.kafka.streaming.Constants;
import com.gallenia.soss.reactive.Pipeline;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SossSinkTask extends SinkTask {
    private static final Logger _log = LogManager.getLogger(SossSinkTask.class);
    private NamedCache _nc;
    private Pipeline _pl;
    private String _sossNamedCacheName;
    private Constants.UpdateStrategy _updateStrategy;

    @Override
    public String version() {
        // Reports the connector's version, the Kafka library version read by AppInfoParser.
        return new SossSinkConnector().version();
    }

    @Override
    public void start(Map<String, String> map) {
        /***
         * Get config and set variables.
         */
        _sossNamedCacheName = map.get("soss.namedcache.name");
        // Constants.toEnum maps the configured string to the enum switched on below and in put.
        _updateStrategy = Constants.toEnum.get(map.get("soss.update.strategy"));

        /***
         * Connect to named cache.
         */
        try {
            _nc = CacheFactory.getCache(_sossNamedCacheName);
        } catch (NamedCacheException e) {
            throw new ConnectException(String.format("Couldn't get ScaleOut NamedCache '%s'", _sossNamedCacheName), e);
        }

        /***
         * Consume update strategy.
         */
        switch (_updateStrategy) {
            case SOSS_POST:
                try {
                    // The missing-grid ConnectException thrown here is caught just below and
                    // rethrown wrapped under the cache message.
                    if(map.get("soss.invocationgrid.name") != null)
                        _pl = new Pipeline(_sossNamedCacheName, map.get("soss.invocationgrid.name"));
                    else
                        throw new ConnectException("No InvocationGrid to post connect messages into.");
                } catch (Exception e) {
                    throw new ConnectException(String.format("Couldn't get ScaleOut NamedCache '%s'", _sossNamedCacheName), e);
                }

                break;
            case SOSS_PUT:
                _nc.setCustomSerialization(new Constants.PassThroughSerializer());
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown update strategy configuration supplied. config: %s", map.toString()));
        }
    }

    /**
     * Bad records are logged and skipped, so put does not throw for them and the rest of the batch
     * is still written. Cache write failures throw a RetriableException so the batch is redelivered.
     */
    public void put(Collection<SinkRecord> sinkRecords) {
        for (SinkRecord record : sinkRecords) {
            /***
             * If no key, log an error and skip the record.
             */
            if (record.key() == null) {
                _log.error("Kafka record had null key. Skipping.");
                continue;
            }

            try {
                // Keys are cast to byte[]; any other key type throws ClassCastException, which the
                // general catch logs before skipping the record.
                CachedObjectId key = _nc.createKey((byte[])record.key());
                Object value = record.value();


                /***
                 * Handle data according to the user specified update strategy.
                 */
                switch (_updateStrategy) {
                    case SOSS_POST:
                        try {
                            // The event name comes from the topic, e.g. topic "orders" gives
                            // "kafka-topic-orders"; the value must be a byte array and a 10 second
                            // TimeSpan is passed along.
                            _pl.postEvent(key, String.format("kafka-topic-%s", record.topic()), (byte[])value, TimeSpan.fromSeconds(10));
                        } catch (NamedCacheException nce) {
                            _log.error(String.format("Couldn't write to named cache: %s", nce.getMessage()));
                            throw new RetriableException(nce);
                        }
                        break;
                    case SOSS_PUT:
                        try {
                            _nc.put(key, value);
                        } catch (NamedCacheException nce) {
                            _log.error(String.format("Couldn't write to named cache: %s", nce.getMessage()));
                            throw new RetriableException(nce);
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Unknown update strategy configuration supplied. config: %s", _updateStrategy));
                }
            } catch (RetriableException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure, including the default-branch IllegalArgumentException, drops
                // only the current record.
                _log.error(String.format("Couldn't write to named cache: %s", e.getMessage()));
            }
        }
    }

    /**
     * The task holds nothing that needs closing here.
     */
    public void stop() {
        // noop
    }
}
