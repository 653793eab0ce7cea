package com.gallenia.soss.client;

/**
 * The result of StateServer operations.
 */
public enum StateServerResult {
	
	/** operation was successful. */
	Success,
	
	/** object was not found in the state store. */
	ObjectNotFound,
	
	/** operation failed, because the object was locked. */
	ObjectAlreadyLocked,

	/** object is being read-through. */
	ObjectReading
}
