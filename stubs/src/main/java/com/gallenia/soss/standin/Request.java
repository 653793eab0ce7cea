// Stand-in for the store server: one request as read from a connection, and the reply built for it.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.MessageTypes;
import com.gallenia.soss.client.messaging.messages.SossObjKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header fields are read at the byte offsets of the client's MessageHeader (little-endian). The
 * reply header starts as a copy of the request header with msg_type set to the expected reply
 * type, param2 to the gateway version and the lengths and ret_code to 0. A handler may send the
 * reply at once or keep this object and send it later from any thread.
 */
public final class Request {
    public static final int PARAM1 = 28, PARAM2 = 32, PARAM3 = 36, PARAM4 = 40, PARAM5 = 44,
            KEY = 48, KEY1 = 88, KEY2 = 128, TOTAL_LEN = 168, DATA_LEN = 172, RET_CODE = 176,
            LOCK_TKT = 180, AUTH_TKT = 184, RESERVED2 = 188, MSG_FLAGS = 192;

    public final StandInServer.Session session;
    public final MessageTypes type;
    public final ByteBuffer header;
    public final byte[] body;
    public final ByteBuffer reply;

    Request(StandInServer.Session session, MessageTypes type, byte[] header, byte[] body) {
        this.session = session;
        this.type = type;
        this.header = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        this.body = body;
        reply = ByteBuffer.wrap(header.clone()).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(24, type.getExpectedReply() == null ? 0 : type.getExpectedReply().value());
        reply.putInt(PARAM2, StandInServer.GATEWAY_VERSION);
        reply.putInt(TOTAL_LEN, 0).putInt(DATA_LEN, 0).putInt(RET_CODE, 0);
    }

    public int get(int offset) {
        return header.getInt(offset);
    }

    /**
     * The key at KEY, KEY1 or KEY2, or null for an all-zero key.
     */
    public StateServerKey key(int offset) {
        SossObjKey k = new SossObjKey();
        k.deserialize(ByteBuffer.wrap(header.array(), offset, 40));
        return k.isNullKey() ? null : k.toStateServerKey();
    }

    public void set(int offset, int value) {
        reply.putInt(offset, value);
    }

    public void setKey(int offset, StateServerKey key) {
        new SossObjKey(key).serialize((ByteBuffer) reply.duplicate().position(offset));
    }

    /**
     * Sends the reply with this ret_code and body; data_len and total_len become the body length.
     */
    public void send(int retCode, byte[] replyBody) throws IOException {
        int n = replyBody == null ? 0 : replyBody.length;
        reply.putInt(RET_CODE, retCode).putInt(DATA_LEN, n).putInt(TOTAL_LEN, n);
        write(replyBody);
    }

    /**
     * Sends the reply header as it stands, followed by these bytes.
     */
    public void write(byte[] bytes) throws IOException {
        session.write(reply.array(), bytes);
    }
}
