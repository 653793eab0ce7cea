/*
 * Builds a login or logout message for one app id. Its body is the local user name bytes followed
 * by optional encrypted credentials, and the header records both the body length and the user name
 * length.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.RequestHandler;
import com.gallenia.soss.client.util.BitConverter;

import java.nio.ByteBuffer;

public final class AuthRequest extends RequestWithBody<AuthReply> {

    /**
     * Read once at class load, so every request sends the same user name.
     */
    private static final String USER_NAME = System.getProperty("user.name");
    private static final byte[] _userNameBytes = BitConverter.getBytes(USER_NAME);
    private int _appId;

    public AuthRequest(boolean logon, int appId, byte[] encCred) {

        MessageHeader header = MessageHeader.get(logon ? MessageTypes.CLMSG_LOGIN_REQ_MSG : MessageTypes.CLMSG_LOGOUT_REQ_MSG, appId);
        _appId = appId;
        super.setMessageHeader(header);
        if (encCred != null) {
            super.setRequestMessageBody(encCred, 0, encCred.length);
        }
        // Logout needs a ticket for this app in the header; a zero ticket aborts the constructor
        // with a RuntimeException.
        if (!logon) {
            header.setUpAuthTicket(appId);
            if (header.getAuthTicket() == 0) {
                throw new RuntimeException("An attempt to logoff without auth ticket");
            }
        }
        // Set only after the credentials are attached, so the body size counts them; param3 holds
        // the user name length, which marks where the name ends and the credentials begin.
        header.setTotalLength(getMessageBodySize());
        header.setParam3(_userNameBytes.length);
    }

    @Override
    public AuthReply getReplyMessage(RequestHandler handler, ByteBuffer in) throws StateServerException {
        return new AuthReply(this, MessageHeader.get(in));
    }

    public int getAppId() {
        return _appId;
    }

    @Override
    protected int getMessageBodySize() {
        int size = _userNameBytes.length;
        size += super.getMessageBodySize();
        return size;
    }

    @Override
    public void serializeBody(ByteBuffer buf /*size given by getMessageBodySize()*/) {
        buf.put(_userNameBytes);
        super.serializeBody(buf);
    }
}
