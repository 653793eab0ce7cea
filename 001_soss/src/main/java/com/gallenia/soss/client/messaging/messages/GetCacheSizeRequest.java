package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.RequestHandler;

import java.nio.ByteBuffer;

/**
 * A request message used to retrieve the size of the data grid cache.
 *
 */
public final class GetCacheSizeRequest extends RequestBase<GetCacheSizeReply>
{
    public GetCacheSizeRequest()
    {
        // There is no key because the request concerns the whole grid, so null goes to the base
        // class.
        super(null);
       setMessageHeader(MessageHeader.get(MessageTypes.CLMSG_CCACHE_SZ_REQ_MSG));
    }
    
    @Override
    public GetCacheSizeReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new GetCacheSizeReply(this, MessageHeader.get(in));
    }
    
}
