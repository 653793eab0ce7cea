package com.gallenia.soss.client;

import java.util.EventListener;

/**
 * Interface to listen for events when an object has been removed from the cache.
 */
public interface NamedCacheObjectExpirationListener extends EventListener
{
    /**
     * Called if a cached object expires in the cache.  
     * @param args the arguments describing the expired object.       
     */
    public void objectExpired(NamedCacheObjectExpiredEventArgs args);
}
