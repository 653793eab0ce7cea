package com.gallenia.soss.client.da;

import java.io.InputStream;

/**
 * This interface provides some alternatives to the information contained within StateServerKey.
 *
 */
public interface StateServerKeyAdapter {
    /**
     * Returns integer ID associated with accessor.
     */
    int getRegisteredAccessorFactoryId();

    /**
     * Returns string identifier for application namespace.
     *
     * @return Name for application namespace or null if the application ID should be used.
     */
    String getAppName();

    /**
     * Returns integer identifier for application namespace.
     *
     * @return ID for application namespace.
     */
    int getAppId();

    /**
     * Returns a stream of bytes representing the opaque key.
     */
    InputStream getKeyByteStream();

    /**
     * Returns an optional display value for server management tools.
     */
    String getDisplayString();

    /**
     * Returns true if there is a keystring
     */
    boolean hasKeyString();

    /**
     * Returns true if hashing is used
     */
    boolean useKeyHashing();

    /**
     * True if this key identifies a chunked StateServer object.
     */
    boolean isChunkObject();
}
