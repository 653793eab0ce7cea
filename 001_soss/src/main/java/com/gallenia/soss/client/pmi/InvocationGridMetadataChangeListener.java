package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerKey;

/**
 * InvocationGridMetadataChangeListener is inherited to receive a callback when the invocation grid master object
 * has changed.
 */
public abstract class InvocationGridMetadataChangeListener {
    /**
     * An event handler that accepts the key of the invocation grid metadata which has
     * caused the metadata change event, as well as the type of the event.
     * @param updatedKey StateServerKey of the invocation grid metadata which was updated
     * @param eventCode indicates the reason for calling this handler
     */
    public abstract void metadataChanged(final StateServerKey updatedKey, final StateServerEventCode eventCode);
}
