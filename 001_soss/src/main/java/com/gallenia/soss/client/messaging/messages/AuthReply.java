/*
 * Reads the auth ticket from the server's login or logout reply; saveTicket stores it in the
 * shared ticket cache under the given app id, which also ends the cache's bypass mode.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;

public class AuthReply extends ReplyBase<AuthRequest> {

    private int _ticket;

    public AuthReply(AuthRequest request, MessageHeader replyHeader) throws StateServerException {
        super(request, replyHeader);
        validateReplyHeader();
        _ticket = _replyHeader.getAuthTicket();
    }

    public void saveTicket(int appId) {
        AuthTicketCache.getInstance().putAuthTicket(appId, _ticket);
    }
}
