package com.gallenia.soss.client.map;

/**
 * Specifies whether the NamedMap map will use replica objects for fault tolerance.
 *
 */
public enum AvailabilityMode {
    /**
     * Specifies that calls into the map will use replication
     * to support high availability.
     */
    USE_REPLICAS,

    /**
     * Specifies that calls into the map will not perform replication.
     */
    NO_REPLICAS
}
