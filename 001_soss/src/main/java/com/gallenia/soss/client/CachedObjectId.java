/*
 * A serializable typed wrapper around a StateServerKey. Equality, hash code and text all delegate
 * to the key. Two ids are therefore equal exactly when their keys are, whatever their type
 * parameter. The package-private constructors build the key from an app id plus a string, which is
 * hashed and also kept as the key string, a UUID's bytes or raw bytes. Each turns a
 * StateServerException into a NamedCacheException.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.util.BitConverter;

import java.io.Serializable;
import java.util.UUID;

public final class CachedObjectId<T>
        implements Serializable
{

    private StateServerKey key;

    public CachedObjectId(StateServerKey key) {
        this.key = key;
    }

    /**
     * The string is hashed into the key bytes, so the readable form is stored separately to be
     * returned by getKeyString.
     */
    CachedObjectId(int appId, String string) throws NamedCacheException {
        try {
            this.key = new StateServerKey(appId, BitConverter.hashString(string), string);
            key.setKeyString(string);
        }
        catch (StateServerException e) {
            throw new NamedCacheException("Failed to create CachedObjectId");
        }

    }

    CachedObjectId(int appId, UUID uuid) throws NamedCacheException {
        try {
            this.key = new StateServerKey(appId, BitConverter.getBytes(uuid), null);
        }
        catch (StateServerException e) {
            throw new NamedCacheException("Failed to create CachedObjectId");
        }
    }

    /**
     * The bytes go to StateServerKey unchecked here; any length rule is enforced there and
     * surfaces as the wrapped exception.
     */
    CachedObjectId(int appId, byte[] bytes) throws NamedCacheException {
        try {
            this.key = new StateServerKey(appId, bytes, null);
        }
        catch (StateServerException e) {
            throw new NamedCacheException("Failed to create CachedObjectId");
        }
    }

    public StateServerKey getKey() {
        return key;
    }

    public boolean equals(Object o) {
        // The type parameter plays no part: ids with different T but equal keys are equal.
        return ((o instanceof CachedObjectId) && this.key.equals(((CachedObjectId)o).getKey()));
    }

    public int hashCode() {
        return key.hashCode();
    }

    public String toString()
    {
        return key.toString();
    }

    /**
     * Wraps the server failure together with this id's text, which helps when the key string
     * cannot be fetched.
     */
    public String getKeyString() throws NamedCacheException {
        try {
            return key.getKeyString();
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Unable to get keystring. ScaleOut StateServer is unavailable. Object Key: " + this,e);
        }
    }

}
