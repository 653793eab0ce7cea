package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.CachedObjectId;

/**
 * Provides parameters required to send a PUT request for a cached object.
 */
public class PutRequestParameters extends PutObjectRequestBuilder<PutRequestParameters> {
    /**
     * Builds on the key held by the id.
     */
    public PutRequestParameters(CachedObjectId id){
        super(id.getKey());
    }
}
