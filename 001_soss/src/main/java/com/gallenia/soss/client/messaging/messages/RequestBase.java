/*
 * Common base for state-server requests: it holds the object key and a message header, takes the
 * message type from the header, and attaches an auth ticket when that type demands one.
 * Serialization yields the header and the body as two separate buffers ready for reading, with
 * subclasses supplying the body size and bytes. setMessageHeader must run before any header
 * access, and releaseResources recycles the header, after which header access throws.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;
import com.gallenia.soss.client.messaging.StateServerRequest;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

abstract class RequestBase<Y extends ReplyBase<?>> implements StateServerRequest<Y> {

    /**
     * Null until setMessageHeader runs and null again after releaseResources; getRequestHeader
     * throws AssertionError in both states.
     */
    private MessageHeader _requestHeader = null;
    private MessageTypes _messageType;
    protected StateServerKey _key;

    public RequestBase(StateServerKey key) {
        _key = key;
    }

    protected void setMessageHeader(MessageHeader requeustHeader) {
        this._requestHeader = requeustHeader;
        this._messageType = requeustHeader.getMessageType();

        if (_messageType.isAuthRequired()) {
            // Add the auth ticket
            int appId = 0;
            // The ticket's app id comes from the header key when the type needs a key, otherwise
            // from param1 when the type says so, otherwise it stays 0. requiresKey is checked
            // first, so it wins if both hold.
            if (_messageType.requiresKey()) {
                appId = _requestHeader.getKey().getAppId();
            } else if (_messageType.isAppIdInParam1()) {
                appId = _requestHeader.getParam1();
            }
           _requestHeader.setUpAuthTicket(appId);
        }

    }

    public MessageHeader getRequestHeader() {
        if (_requestHeader == null)
            throw new AssertionError("Attempted to access request header after release");
        return _requestHeader;
    }

    public MessageTypes getMessageType() {
        return _messageType;
    }

    /**
     * Allows subclasses with variable message sizes to specify it here
     *
     * @return the size of the payload
     */
    protected int getMessageBodySize() {
        return 0;
    }

    private int getMessageSize() {
        return getRequestHeader().size()+getMessageBodySize();
    }

    public ByteBuffer getSerializedHeader() {

        // Sized exactly to the header, then flipped so position is 0 and limit is the number of
        // bytes written.
        ByteBuffer buf = ByteBuffer.allocate(getRequestHeader().size());
        getRequestHeader().serialize(buf);
        buf.flip();
        return buf;
    }

    public ByteBuffer getSerializedBody() {

        // Default implementation is to copy the request to a byte[]
        ByteBuffer buf = ByteBuffer.allocate(getMessageBodySize());
        // The buffer is sized by getMessageBodySize, so a subclass that writes bytes here must
        // report the same count or the put overflows the buffer.
        serializeBody(buf);
        buf.flip();
        return buf;
    }

    protected void serializeBody(ByteBuffer buf) {
    }

    protected StateServerKey getKey() {
        return _key;
    }

    public abstract Y getReplyMessage(RequestHandler handler, ByteBuffer replyBuffer) throws StateServerException;

    public int getPreferredPartitionNumber() {
        return getRequestHeader().getPreferredPartionNumber();
    }

    public SocketAddress getPreferredHost() {
        return null;
    }

    /**
     * A second call finds the header null and does nothing; afterward the serialize methods and
     * getPreferredPartitionNumber throw AssertionError.
     */
    public void releaseResources() {
        if (_requestHeader != null) {
            _requestHeader.recycle();
            _requestHeader = null;
        }
    }

    @Override
    public String toString() {
        return "Request{" +
                "req=" + getClass().getSimpleName()+
                ", messageType=" + _messageType +
                ", key=" + _key +
                '}';
    }
}
