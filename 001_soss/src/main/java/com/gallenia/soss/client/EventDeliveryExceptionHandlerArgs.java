package com.gallenia.soss.client;

/**
 * Represents the arguments and exception described into
 * the EventDeliveryExceptionHandler's eventDeliveryException method.
 */
public abstract class EventDeliveryExceptionHandlerArgs {

    /**
     * Returns the cache of the cached object.
     * @return the cache of the cached object.
     */
    public abstract NamedCache getCache();

    /**
     * Returns the identifier of the cached object.
     * @return the identifier of the cached object.
     */
    public abstract CachedObjectId getCachedObjectId();

    /**
     * Returns the exception that caused the event.
     * @return the exception that caused the event.
     */
    public abstract Exception getException();
}
