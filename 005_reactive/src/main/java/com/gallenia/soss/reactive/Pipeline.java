package com.gallenia.soss.reactive;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.InvokeResult;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.pmi.GridAction;
import com.gallenia.soss.client.pmi.MessagingHelper;
import com.gallenia.soss.client.pmi.PipelineEventHandler;
import com.gallenia.soss.client.util.BitConverter;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class managing an Observable object from ScaleOut SMI events
 * located under a named cache.
 */
public class Pipeline implements Serializable {
    private EventPublisher _publisher;
    private Observable<Event> _observable;

    /**
     * ScaleOut named cache used to invoke this pipeline's registration.
     */
    private final NamedCache _backend;

    /**
     * Name of the cache used to invoke this pipeline's registration.
     */
    private final String _pipelineName;

    /**
     * App ID associated with this pipeline.
     */
    private final int _appId;

    /**
     * The invocation grid ID this pipeline uses when posting events.
     */
    private int _igId;

    private Logger _log;

    /**
     * Creates an instance of a pipeline with the provided name.  This constructor
     * assumes that the invocation grid is configured as the cache's default.
     * @param namedCacheName The name of the NamedCache used by this pipeline object.
     * @throws NamedCacheException Indicates that the name doesn't represent a valid cache
     * or that the client was not able to connect to an associated server.
     */
    public Pipeline(String namedCacheName) throws NamedCacheException {
        try {
            _pipelineName = namedCacheName;
            _backend = CacheFactory.getCache(namedCacheName);
            _appId = StateServerKey.appNameToId(namedCacheName, false);
            _log = LogManager.getLogger(String.format("[%s]EventListener.class", _pipelineName));
            // Uses the cache's invocation grid ID, or 0 when the cache has none.
            _igId = (_backend.getInvocationGrid() == null) ? 0 : _backend.getInvocationGrid().getId();

            // A key created through the cache must carry the app ID computed from the name; a
            // mismatch throws IllegalArgumentException.
            int sanityCheck = _backend.createKey("tempkey").getKey().getAppId(); //do a sanity check here
            if(sanityCheck != _appId) {
                throw new IllegalArgumentException(String.format("Name does not match the associated NamedCache. [expected,actual] [%d,%d]\n",sanityCheck, _appId));
            }
            _log.info(String.format("Pipeline [name,appid] [%s,%d] established.", _pipelineName,_appId));
        } catch(NamedCacheException nce) {
            // NamedCacheException passes through unchanged, and server errors are wrapped into it,
            // so callers see one checked type.
            throw nce;
        } catch (StateServerException sse) {
            throw new NamedCacheException("Failed to initialize Pipeline connecting to server", sse);
        }
    }

    /**
     * Constructor, allows for setting the invocation grid name.
     * @param namedCacheName The name of the NamedCache used by this pipeline object.
     * @param invocationGridName The name of the invocation grid used when posting events.
     * @throws NamedCacheException Indicates that the name doesn't represent a valid cache
     * or that the client was not able to connect to an associated server.
     */
    public Pipeline(String namedCacheName, String invocationGridName) throws NamedCacheException {
        try {
            _pipelineName = namedCacheName;
            _backend = CacheFactory.getCache(namedCacheName);
            _appId = StateServerKey.appNameToId(namedCacheName, false);
            _log = LogManager.getLogger(String.format("[%s]EventListener.class", _pipelineName));
            // The grid ID is a hash of the given name rather than being looked up from the cache.
            _igId = BitConverter.hashStringOneInt(invocationGridName);

            int sanityCheck = _backend.createKey("tempkey").getKey().getAppId(); //do a sanity check here
            if(sanityCheck != _appId) {
                throw new IllegalArgumentException(String.format("Name does not match the associated NamedCache. [expected,actual] [%d,%d]\n",sanityCheck, _appId));
            }
            _log.info(String.format("Pipeline [name,appid] [%s,%d] established.", _pipelineName,_appId));
        } catch(NamedCacheException nce) {
            throw nce;
        } catch (StateServerException sse) {
            throw new NamedCacheException("Failed to initialize Pipeline connecting to server", sse);
        }
    }

    /**
     * Posts with no time limit.
     */
    public void postEvent(CachedObjectId id, String eventInfo, byte[] payload) throws NamedCacheException {
        postEvent(id, eventInfo, payload, TimeSpan.INFINITE_TIMEOUT);
    }

    public void postEvent(CachedObjectId id, String eventInfo, byte[] payload, TimeSpan postTimeout) throws NamedCacheException {
        //use message helper.

        try {
            Event event = new Event(null, null, eventInfo, payload);

            // The timeout is passed in whole seconds.
            InvokeResult r = MessagingHelper.postEvent(_igId, _appId, id.getKey(), event, postTimeout.getSeconds());
            List<InvokeException> errors = r.getErrors();
            // Every non-null error is logged, but only the last one becomes the cause. If every
            // entry is null, the cause is null.
            if(errors != null && errors.size() > 0) {
                Exception last = null;
                for(Exception e : errors) {
                    if(e != null) {
                        _log.error("Exception thrown while establishing remote SMI event handling.",e);
                        last = e;
                    }
                }

                throw new NamedCacheException("Exception thrown while posting event.",last);
            }
        } catch (StateServerException sse) {
            throw new NamedCacheException("Failed to initialize Pipeline connection to server", sse);
        }
    }

    /**
     * Affects only later postEvent calls.
     */
    public void setInvocationGridName(String invocationGridName) {
        _igId = BitConverter.hashStringOneInt(invocationGridName);
    }

    /**
     * Synchronized so that concurrent first calls create one publisher and register it with the
     * event handler once.
     */
    public synchronized Observable<Event> getObservable() {
        if(_observable == null) {
            _publisher = new EventPublisher();
            _observable = Observable.fromPublisher(_publisher);
            PipelineEventHandler.enableSmiEventRegistation(_appId, _publisher);
        }

        return _observable;
    }

    /**
     * Builds an Add action carrying only the pipeline name, so the executing side resolves its own
     * listener by that name.
     */
    public GridAction createRemoteObserverAction(String subscriberId, Observer<Event> obs) {
        PipelineGridAction pga = new PipelineGridAction();
        pga.setObserver(obs);
        pga.setPipelineName(_pipelineName);
        pga.setSubscriberId(subscriberId);
        pga.setPipelineOperation(PipelineInvokableOperation.Add);

        return pga;
    }
}
