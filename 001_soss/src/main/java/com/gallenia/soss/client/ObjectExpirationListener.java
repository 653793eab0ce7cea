/*
 * Callback interface that receives ObjectExpiredEventArgs through objectExpired.
 */
package com.gallenia.soss.client;

import java.util.EventListener;

public interface ObjectExpirationListener extends EventListener {
    public void objectExpired(ObjectExpiredEventArgs args);
}
