package com.gallenia.soss.client;

/**
 * Indicates how to interpret the result of a dependent object releasing of timing out
 * (see HandleExpiration callback).
 *
 */
public enum ObjectDisposition {
    /**
     * Write the object to cache, as if the put() method was called.
     */
    Save(1),
    /**
     * Take an action to remove the object from cache.  The library will not automatically
     * remove the object until the Dependent and Timeout is expired
     * (see the DependentTimeout and AutoDiscardTimeout properties).
     */
    Remove(2),
    /**
     * Indicate the library should take no action, and do not remove the object.
     */
    NotHandled(-1);

    private int _value;

    /**
     * value() returns these numbers: Save is 1, Remove is 2, NotHandled is -1.
     * NamedCacheObjectDisposition maps only to the first two.
     */
    ObjectDisposition(int value){
        _value = value;
    }

    public int value(){
        return _value;
    }
}
