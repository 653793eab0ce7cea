/*
 * Reads the cache size from param1 of a validated reply header and treats it as an unsigned 32-bit
 * value.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

/**
 * A reply message type for GetCacheSizeRequest.
 *
 */
public class GetCacheSizeReply extends ReplyBase<GetCacheSizeRequest>
{
    long _cacheSize;
    
    protected GetCacheSizeReply(GetCacheSizeRequest requestMessage, MessageHeader replyHeader) throws StateServerException
    {
        super(requestMessage, replyHeader);
        validateReplyHeader();
        // The mask keeps a param1 of -1 as 4294967295 instead of producing a negative size.
        _cacheSize = ((long)replyHeader.getParam1()) & 0xFFFFFFFFL;
    }

    public long getCacheSize()
    {
        return _cacheSize;
    }
    
}
