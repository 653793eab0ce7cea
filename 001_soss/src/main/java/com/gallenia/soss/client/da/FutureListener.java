/*
 * Callback interface that receives the future once its operation completes.
 */
package com.gallenia.soss.client.da;

import java.util.EventListener;
import java.util.concurrent.Future;

public interface FutureListener<V> extends EventListener {
    public void operationComplete(Future<V> future);
}
