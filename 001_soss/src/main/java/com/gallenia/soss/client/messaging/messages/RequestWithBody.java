/*
 * Request whose body is a slice of a caller's byte array, written as-is. Until
 * setRequestMessageBody runs, the body is empty and the key is null.
 */
package com.gallenia.soss.client.messaging.messages;

import java.nio.ByteBuffer;

abstract class RequestWithBody<Y extends ReplyBase<?>> extends RequestBase<Y> {

    private byte[] _messageBody = null;
    private int _offset = 0;
    private int _count = 0;

    protected RequestWithBody() {
        super(null);
    }

    protected void setRequestMessageBody(byte[] messageBody, int offset, int count) {
        // The array is held by reference, so changes made to it before serialization appear in the
        // message.
        _messageBody = messageBody;
        _offset = offset;
        _count = count;
    }

    @Override
    protected int getMessageBodySize() {
        return _count;
    }

    @Override
    protected void serializeBody(ByteBuffer buf) {
        if (_messageBody != null) {
            buf.put(_messageBody, _offset, _count);
        }
    }
}
