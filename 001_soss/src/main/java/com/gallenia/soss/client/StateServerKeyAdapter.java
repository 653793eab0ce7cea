/*
 * Supplies StateServerKey's adapter constructor with key bytes, app name or id, display string and
 * key-string flag.
 */
package com.gallenia.soss.client;

import java.io.InputStream;

public interface StateServerKeyAdapter {
	public String getAppName();
	public int getAppId();
	public InputStream getKeyByteStream();
	public String getDisplayString();
	public int getRegisteredAccessorFactoryId();
	public boolean hasKeyString();
}
