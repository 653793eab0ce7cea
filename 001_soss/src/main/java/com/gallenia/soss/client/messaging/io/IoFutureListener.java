/*
 * Narrows FutureListener to IoSession results without adding any members.
 */
package com.gallenia.soss.client.messaging.io;

import com.gallenia.soss.client.da.FutureListener;

public interface IoFutureListener extends FutureListener<IoSession> {
}
