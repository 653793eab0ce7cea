package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * Represents a remote store instance. 
 */
public class RemoteStore implements Serializable {

	private String storeName;

	/**
	 * Constructor for RemoteStore.
	 * @param storeName Name of the remote store instance. This value cannot be null reference. 
	 * @throws NullPointerException if store name is null reference.
	 */
	public RemoteStore(String storeName) {
		// The name is required, so no instance ever holds a null store name.
		if (storeName == null) {
			throw new NullPointerException("Store name cannot be null.");
		}
		this.storeName = storeName;
	}

	public String getStoreName() {
		return storeName;
	}

}
