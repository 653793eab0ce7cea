package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Specifies what action to take if updated data has not yet propagated from another data center referenced in a 
 * {@link GeoServer} instance to the local data center. 
 * 
 * @see GetPolicy#setGeoServerReadMode(GeoServerReadMode)
 */
public enum GeoServerReadMode implements Serializable{
    /**
     * Ignores a pending update in a data center and does not copy it to the local data center.
     */
    None,      
    /**
     * Ignores an object in the current data center and attempts to read the object directly from the data center with the registered 
     * update before updating the local data center.
     * <p> 
     * If no {@link GeoServer} is instantiated in the application in the application domain, a call to the data center instance will generate an 
     * {@link IllegalGeoServerStateException}.
     * If another object with the same ID as the object being retrieved already exists in the local data center, it will be temporarily locked 
     * while it is being copied from the remote data center.
     * If the object does not exist in the remote data center, null will be returned.
     * If the remote data center cannot be reached, a {@link GeoServerException} will be thrown.
     * </p>
     */
    Remote,
    /**
     * Attempts a local read and throws an exception if the object is in a state of being copied from a remote data center to the local data center.
     * <p>
     * If the object has never been read or was recently deleted at the local data center, null will be returned if this option is used.
     * If no GeoServer is instantiated in the application in the application domain, a call to the data center instance will generate 
     * an {@link IllegalGeoServerStateException}. In addition, if another object with the same ID as the object being retrieved already exists in the local data center, 
     * the client will throw this exception while the remote data centers propagate updates into the local data center.
     * </p>
     */
    LocalThrowOnStaleData,
    
    /**
     * Attempts a local read and does not throw an exception if a version of the object is in a state of being copied from a remote data center to the local data center.
     * <p>
     * This option might result in null being returned for objects recently deleted from the local version of the table, even if another data center is copying an object into the local version.
     * If no {@link GeoServer} is instantiated in the application in the application domain, a call to the data center instance will generate an {@link IllegalGeoServerStateException}.
     * </p>
     */
    LocalDoNotThrowOnStaleData

}
