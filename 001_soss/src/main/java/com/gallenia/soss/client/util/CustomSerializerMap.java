/*
 * Keeps one process-wide map from application id to CustomSerializer, backed by a
 * ConcurrentHashMap and reached through getInstance.
 */
package com.gallenia.soss.client.util;

import com.gallenia.soss.client.CustomSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CustomSerializerMap {
    private static CustomSerializerMap ourInstance = new CustomSerializerMap();
    private Map<Integer, CustomSerializer> _mapping = new ConcurrentHashMap<Integer, CustomSerializer>();

    public static CustomSerializerMap getInstance() {
        return ourInstance;
    }

    private CustomSerializerMap() {
    }
    
    public void put(int appId, CustomSerializer cs) {
        // Passing null removes the entry, since ConcurrentHashMap rejects null values; get then
        // returns null for that id.
        if (cs == null) {
            _mapping.remove(appId);
        } else {
            _mapping.put(appId, cs);
        }
    }

    public CustomSerializer get(int appId) {
        return _mapping.get(appId);
    }

}
