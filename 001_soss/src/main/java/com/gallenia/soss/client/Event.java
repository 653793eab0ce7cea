package com.gallenia.soss.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Identifies the object modification that caused the event and contains the object ID,
 * cache, event information string, and modified cached object in serialized form.
 */
public class Event implements Serializable {

    /**
     * None of these fields is restored by Java deserialization, so every getter of a deserialized
     * Event returns null.
     */
    private NamedCache _cache;
    private CachedObjectId _id;
    private String _info;
    /**
     * Holds the serialized object as given. The constructor and getPayload share this array
     * without copying it.
     */
    private byte[] _payload;

    /**
     * info and payload can only be set here because their setters are private. id and cache can
     * still be replaced later through public setters.
     */
    public Event(NamedCache cache, CachedObjectId id, String info, byte[] object){
        setCache(cache);
        setId(id);
        setInfo(info);
        setPayload(object);
    }
    /**
     * Returns the {@link CachedObjectId} for the object that caused the event to fire.
     * @return the object ID.
     */
    public CachedObjectId getId(){
        return _id;
    }

    public void setId(CachedObjectId id){
        _id = id;
    }

    /**
     * Returns the user-specified string that resulted from the fired event.
     * @return the user-specified string.
     */
    public String getInfo(){
        return _info;
    }

    private void setInfo(String info){
        _info = info;
    }

    /**
     * Gets the object instance that caused the event as a byte array in serialized form.
     * Use a {@link CustomSerializer} to deserialize the object instance.
     * @return The object instance that caused the event as a byte array in serialized form.
     */
    public byte[] getPayload(){
        return _payload;
    }

    private void setPayload(byte[] payload){
        _payload = payload;
    }

    /**
     * Returns the cache in which the event occurred.
     * @return the cache.
     */
    public NamedCache getCache() {
        return _cache;
    }

    public void setCache(NamedCache cache) {
        _cache = cache;
    }

    // Fields are intentionally not restored on deserialization.
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{}
}
