package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

/**
 * Base class for reply from messages, that are successful when they return in LockTicket form and also return
 * a version of the object requested in their reply messages
 *
 * @param <Q> type of the request
 */

public abstract class LockTicketAndObjectVersionReply<Q extends RequestBase<?>> extends LockTicketReply<Q> {

    /**
     * Stays 0 unless the reply header reports a version.
     */
    int _objectVersion = 0;

    LockTicketAndObjectVersionReply(Q request, MessageHeader replyHeader)
                throws StateServerException {
        super(request, replyHeader);
        // Read from the header stored by the base constructors, which have already run by this
        // point.
        _objectVersion = getReplyHeader().getReturnedObjectVersion();
    }


    /**
     * Returns the Object Version returned by the reply message
     *
     * @return _objectVersion    Version of object
     */
    public int getObjectVersion() { return _objectVersion; }
}
