package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Defines the type of preemption priorities the cache object can possess.
 */
public enum ObjectPreemptionPriority implements Serializable {
    /**
     * The object can be removed from the cache for any reason, for example, because of low
     * memory or timeout.
     */
    Normal,
    /**
     * The object should not be removed unless the system runs out of memory and tries to
     * free up space. Objects with NotRemovable priority cannot time out, and they will not
     * be removed even if the application has terminated or has crashed. This situation
     * should be avoided.
     */
    NotRemovable;
}
