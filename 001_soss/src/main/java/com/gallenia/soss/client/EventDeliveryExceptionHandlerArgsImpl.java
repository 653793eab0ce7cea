/*
 * Holds a cache, an object id and an exception, all set once by the constructor; no setter changes
 * them afterwards, and the three getters hand them back unchanged to an
 * EventDeliveryExceptionHandler.
 */
package com.gallenia.soss.client;

class EventDeliveryExceptionHandlerArgsImpl extends EventDeliveryExceptionHandlerArgs {
    private NamedCache _cache;
    private CachedObjectId _id;
    private Exception _exception;

    public EventDeliveryExceptionHandlerArgsImpl(NamedCache cache, CachedObjectId id, Exception e){
        _cache = cache;
        _id = id;
        _exception = e;
    }

    @Override
    public NamedCache getCache() {
        return _cache;
    }

    @Override
    public CachedObjectId getCachedObjectId() {
        return _id;
    }

    @Override
    public Exception getException() {
        return _exception;
    }
}
