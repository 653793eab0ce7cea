/*
 * Wraps a pipeline on a named cache so that byte payloads can be posted as pipeline events and
 * forwarded to Kafka by a remote observer. All state is copied from a ProducerGridBuilder at
 * construction, so the builder's build must already have filled in the pipeline, subscriber id and
 * properties.
 */
package com.gallenia.soss.client.kafka.streaming;

import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.kafka.producers.SossProducingObserver;
import com.gallenia.soss.client.pmi.GridAction;
import com.gallenia.soss.reactive.Pipeline;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProducerGrid {
    final Logger _log = LogManager.getLogger(ProducerGrid.class);
    final InvocationGrid _grid;
    final NamedCache _cache;
    final Pipeline _pl;

    final String _kafkaTopic;
    final String _subId;
    final Map<String, String> _properties;
    /**
     * Package-private, so only code in this package, such as the builder's build method, creates
     * instances.
     */
    ProducerGrid(ProducerGridBuilder pgb){
       _cache = pgb.getCache();
       _grid = _cache.getInvocationGrid();
       _pl = pgb.getPipeline();
       _kafkaTopic = pgb.getKafkaTopic();
       _subId = pgb.getSubscriberId();
       _properties = pgb.getKafkaServerProperties();
    }

    /**
     * Create a grid action for remote subscription to the pipeline.
     * @return
     */
    public GridAction createGridAction(){
        // A new observer is made on each call, and its Kafka producer is only created when the
        // remote subscription starts.
        SossProducingObserver obs = new SossProducingObserver(_kafkaTopic, _properties);
        return _pl.createRemoteObserverAction(_kafkaTopic, obs);
    }

    /**
     * Post an event to SOSS.
     * @param id
     * @param payload
     * @throws NamedCacheException
     */
    public void postEvent(byte[] id, byte[] payload) throws NamedCacheException {
        postEvent(id, payload, TimeSpan.INFINITE_TIMEOUT);
    }

    /** Post an event to SOSS.
     *
     * @param id
     * @param payload
     * @param timeout
     * @throws NamedCacheException
     */
    public void postEvent(byte[] id, byte[] payload, TimeSpan timeout) throws NamedCacheException {
        // The id bytes become a cache key, and every event is posted with the type kafka_event;
        // the two-argument overload above passes an infinite timeout.
        _pl.postEvent(_cache.createKey(id), "kafka_event", payload, timeout);
    }
}
