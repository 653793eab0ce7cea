package com.gallenia.soss.client;

/**
 * Indicates an if data read from a cache is deemed to be "stale" yet usable.
 * This exception is thrown if data read from cache is "stale" according to 
 * consistancy considerations of the cache, but there was insufficient time (per the StaleRemoteThreshold)
 * to obtain fresh data and the last-known good data is still available.  This
 * allows the opportunity to decide what to do with data that can not be fresheed 
 * but is still available.
 * <p/>
 * This exception is deemed a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for details.
 *
 */
public class NamedCacheStaleDataException extends NamedCacheException {

    private Object staleObject = null;
	
    /**
     * No cause is attached. The stale object is kept as a reference so the caller can decide
     * whether to use it.
     */
    NamedCacheStaleDataException(String message, Object staleObject) {
        super(message);
        this.staleObject = staleObject;
    }
    
    /**
     * @return  The last known good (now stale, but available) object.
     */
    public Object getStaleObject() {
    	// May return null if null was passed at construction.
    	return staleObject;
    }

}
