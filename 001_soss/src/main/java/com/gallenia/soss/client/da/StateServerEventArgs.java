/*
 * Carries the key and event code of a server event. A data accessor for the key and a map of
 * extended properties are each created lazily on first request.
 */
package com.gallenia.soss.client.da;

import java.util.HashMap;
import java.util.Map;

public class StateServerEventArgs {

    private StateServerEventCode _eventCode;
    private StateServerKey _key;
    private DataAccessor _dataAccessor = null;
    private Map<Object, Object> _extendedProperties = null;

    StateServerEventArgs(StateServerKey key, StateServerEventCode eventCode) {
        this._eventCode = eventCode;
        this._key = key;
    }

    public int getAppId() {
        return _key.getAppId();
    }

    public DataAccessor getDataAccessor() {
        // Later calls return this same accessor, built from the event's key.
        if (_dataAccessor == null)
            _dataAccessor = DataAccessor.createDataAccessor(_key);
        return _dataAccessor;
    }

    public StateServerEventCode getEventCode() {
        return _eventCode;
    }

    public Map<Object, Object> getExtendedProperties() {
        // Each call returns the same map, so entries one caller puts stay visible to later
        // callers.
        if (_extendedProperties == null)
            _extendedProperties = new HashMap<>(5);
        return _extendedProperties;
    }

    public StateServerKey getKey() {
        return _key;
    }

}
