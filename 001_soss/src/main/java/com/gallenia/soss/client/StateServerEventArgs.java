package com.gallenia.soss.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the type of event, key of the object that triggered the event, extended properties, 
 * and access to the data associated with the object.
 */
public class StateServerEventArgs
{
	/**
	 * Every field is set once, at construction or on first use; nothing here replaces them
	 * afterwards.
	 */
	private StateServerEventCode _eventCode;
	private DataAccessor _dataAccessor = null;
	private StateServerKey _key;
	private Map<Object, Object> _extendedProperties = null;
	
	/**
	 * The key is not checked for null, so getAppId and getDataAccessor rely on callers passing
	 * one.
	 */
	StateServerEventArgs(StateServerKey key, StateServerEventCode code)
	{
		_eventCode = code;
		_key = key;
	}
	
	/**
	 * Gets the application id of the application under which the object is registered.
	 */
	public int getAppId()
	{
		return _key.getAppId();
	}
	
	
	/**
	 * Gets the data accessor for the object that triggered the event, creating it on first use.
	 */
	public DataAccessor getDataAccessor() {
		// Created on the first call and reused, so every later call on this event returns the same
		// accessor.
		if (_dataAccessor == null)
			_dataAccessor = DataAccessor.createDataAccessor(_key);
		
		return _dataAccessor;
	}

	/**
	 * Gets the code for the type of event.
	 */
	public StateServerEventCode getEventCode() {
		return _eventCode;
	}
	
	/**
	 * Gets the dictionary with the extended attributes. 
	 */
	public Map<Object, Object> getExtendedProperties()
	{
		// Created on first request with a small initial capacity, so entries a handler adds stay
		// on this event object.
		if (_extendedProperties == null)
			_extendedProperties = new HashMap<Object, Object>(5);
		
		return _extendedProperties;
	}
	
	/**
	 * Gets the key of the object that triggered the event.
	 * 
	 * @return the key of the object that triggered the event.
	 */
	public StateServerKey getKey() 
	{
		return _key;
	}
}
